/*
 * Empty FragmentActivity subclass that adds no behaviour of its own.
 */
package ru.norvolin.medi.prod.view.Activity;

import androidx.fragment.app.FragmentActivity;

public class ParentFragmentActivity extends FragmentActivity {

}
