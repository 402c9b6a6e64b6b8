package velnerel.lib;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * The game view's frame canvas. scale2Screen makes it a bitmap of the surface's size (width x
 * height) drawn in virtual units (GameView.ASW x ASH). The bitmap (_bmp) keeps the frame, and
 * what is drawn on it goes to the GL10 given by setGL10 as one texture over the whole surface.
 */
public class GLGraphics extends Graphics {
	/** The surface's size in pixels. */
	static int width, height;

	private static GL10 gl;
	/** Set by setGL10: the next reset starts a frame. */
	private static boolean bFrameStart;
	/** The frame's texture in the current GL context, -1 before it is made. */
	private static int idFrame = -1;

	GLGraphics(Bitmap bmp) {
		super(bmp);
	}

	static void setGL10(GL10 gl10) {
		// A new GL10 comes with a new context, where the old texture does not exist.
		if (gl10 != gl)
			idFrame = -1;
		gl = gl10;
		bFrameStart = true;
	}

	/** Rounds n up to a power of two: 300 gives 512. */
	static int _getPower(int n) {
		return n <= 1 ? 1 : Integer.highestOneBit(n - 1) << 1;
	}

	static void releaseTexture(int idTexture) {
		if (idTexture >= 0 && gl != null)
			gl.glDeleteTextures(1, new int[] { idTexture }, 0);
	}

	/** Draws on a bitmap of the surface's size, sx x sy pixels per virtual unit. */
	void scale2Screen(float sx, float sy) {
		if (_bmp.getWidth() != width || _bmp.getHeight() != height) {
			_bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			_bmp.setHasAlpha(false);
			setBitmap(_bmp);
			drawRGB(0, 0, 0);
			releaseTexture(idFrame);
			idFrame = -1;
		}
		rX = 1f / sx;
		rY = 1f / sy;
		bFrameStart = true;
		reset();
	}

	/**
	 * Returns to the whole screen at the screen scale, with full alpha and no filters. Except at
	 * the start of a frame, what has been drawn is first handed to GL.
	 */
	void reset() {
		if (!bFrameStart)
			showFrame();
		bFrameStart = false;
		resetClip();
		while (getSaveCount() > 1)
			restore();
		setMatrix(null);
		scale(1f / rX, 1f / rY);
		orgX = orgY = 0;
		setAlpha(255);
		resetMode();
		resetBlurFilter();
		resetImageColorFilter();
	}

	/**
	 * Draws img turned by angle degrees about its point pivotX, pivotY, which lands at the screen
	 * point x, y. It turns in pixels, so it keeps its on-screen shape. The frame then goes to GL.
	 */
	void drawImageGLRotate(Image img, float x, float y, float pivotX, float pivotY, float angle) {
		save();
		setMatrix(null);
		rotate(angle, x / rX, y / rY);
		scale(1f / rX, 1f / rY);
		drawImage(img, x - pivotX, y - pivotY, TOP | LEFT);
		restore();
		showFrame();
	}

	/** Hands the bitmap to GL as one texture and draws it over the whole viewport. */
	private void showFrame() {
		if (gl == null)
			return;
		int w = _getPower(width), h = _getPower(height);
		if (idFrame < 0) {
			int[] id = new int[1];
			gl.glGenTextures(1, id, 0);
			idFrame = id[0];
			gl.glBindTexture(GL10.GL_TEXTURE_2D, idFrame);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			// Older GL needs power-of-two sides; the frame fills the top-left part.
			gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, w, h, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);
		}
		gl.glBindTexture(GL10.GL_TEXTURE_2D, idFrame);
		GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, _bmp);

		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glOrthof(0, 1, 1, 0, -1, 1);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glDisable(GL10.GL_BLEND);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		float u = (float) width / w, v = (float) height / h;
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, floats(0, 0, 1, 0, 0, 1, 1, 1));
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, floats(0, 0, u, 0, 0, v, u, v));
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}

	private static FloatBuffer floats(float... values) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values);
		buffer.position(0);
		return buffer;
	}
}
