// Stand-in for the StfalconImageViewer library, which no registry serves: fills the viewer's ImageView with an image.
package com.stfalcon.imageviewer.loader;

import android.widget.ImageView;

public interface ImageLoader<T> {

    void loadImage(ImageView imageView, T image);
}
