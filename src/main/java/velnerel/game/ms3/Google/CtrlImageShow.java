/*
 * Animates imgNext in scene by scene, each scene clipped to a quad taken four points at a time
 * from pointImage, with imgCover drawn on top. setNextImage scales both images to a fixed fraction
 * of the control and resets progress. Each OnPaint advances fProgress by dV and repaints until
 * every scene is done, then falls back to imgBackground.
 */
package velnerel.game.ms3.Google;

import android.graphics.Path;
import android.graphics.PointF;

import velnerel.lib.CtrlBase;
import velnerel.lib.Graphics;
import velnerel.lib.Image;

public class CtrlImageShow extends CtrlBase {
	public Image imgCover = null;

	Image imgNext = null, pointImage = null;
	int nMaxScene;
	float dV = 0.05f, fProgress, xN, yN;
	long tmStart = 0, tmPlay = 25000;
	Path scene = new Path();
	PointF pt = new PointF();
	
	public CtrlImageShow() {}
	
	@Override public void OnPaint(Graphics g) {
		if(imgNext != null) {
			g.clear(0);
			for(int i = 0;i < nMaxScene;i ++) {
				clipArea(g, i);
				if((int)fProgress <= i) {
					// Scenes already passed get no filter, the current scene fades by its
					// fraction, and later scenes get 0xff. Example: fProgress 2.4 at i=2 gives
					// 0xff-102 = 153.
					int a = (int)fProgress == i ? 0xff-(int)(0xff*(fProgress-i)) : 0xff;
					g.setImageColorFilter(a << 24);
				}
				g.drawImage(imgNext, xN, yN, Graphics.LEFT | Graphics.TOP);
				g.resetImageColorFilter();
				g.resetClip();
			}
	    	imgCover.forceSize(width, height);
			g.drawImage(imgCover, 0, 0, Graphics.LEFT | Graphics.TOP);
		}
		else if(imgBackground != null) {
			imgBackground.forceSize(width, height);
			g.drawImage(imgBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
		}
		// Repaint drives the animation; at the end imgNext is cleared so later paints take the
		// background branch.
		if((fProgress += dV) < nMaxScene)invalidate();
		else {
			imgNext = null;
			nMaxScene = 0;
		}
	}
	
	void clipArea(Graphics g, int nQuadIndex) {
		g.resetClip();
		scene.reset();
		// Quad k uses points 4k to 4k+3.
		nQuadIndex *= 4;
		for(int i = 0;i < 4;i ++) {
			pointImage.getPoint(i+nQuadIndex, pt);
			if(i == 0)scene.moveTo(pt.x, pt.y);
			else scene.lineTo(pt.x, pt.y);
		}
		// The points are relative to pointImage, so they are shifted to where imgNext is drawn.
		scene.offset(xN, yN);
		g.clipPath(scene);
	}
	
	public void setSpeed(boolean fFast) {
		dV = fFast ? 0.15f : 0.05f;
	}
	
	public void setNextImage(Image pointImage, Image imgNext) {
		// Example: an 800x550 control gives 733x374 images placed at (22, 23).
		imgNext.forceSize(width * 733/800f, height * 374/550f);
		pointImage.forceSize(width * 733/800f, height * 374/550f);
		xN = width * 22/800f; yN = height * 23/550f;
		// Any points beyond a multiple of four form no scene.
		nMaxScene = pointImage.getPointCount() / 4;
		tmStart = System.currentTimeMillis();
		fProgress = 0;
		this.pointImage = pointImage;
		this.imgNext = imgNext;
		invalidate();
	}
}
