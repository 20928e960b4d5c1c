/*
 * Callbacks a menu fragment gets on patient switches and connectivity changes.
 */
package ru.norvolin.medi.prod.view.fragments.menu;

public interface UpdatedFragment {
    void didChangedUser();
    void didConnectedToInternet();
    void didDisconnectedFromInternet();
}
