package ru.norvolin.medi.prod.view.fragments.menu;

/**
 * Слушатель возврата над фрагмента
 */
public interface UpdatedOnBackFragment {
    /**
     * Called when navigation returns back to this fragment.
     */
    void onGoingBack();
}
