package velnerel.lib;

import android.net.Uri;

/**
 * Receives the image the user picked from the gallery or took with the camera
 * (GameView.openGallery / takePicture). uri is null when the user cancelled.
 */
public interface MSUriReciever {
	void onReceiveUri(Uri uri);
}
