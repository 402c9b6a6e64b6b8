/*
 * Lays out one slider row per building kind: five rows when constructing, four otherwise. Each
 * row's count, unit per turn and maximum are read from txt's integer arguments. Every slider
 * change reruns updateInfo and then updateViewport, so the turns needed, the waste land and each
 * slider's draggable range stay consistent. OnPaint shows the summary below the rows. toString
 * encodes the choices as a comma list, or null when no turns are needed.
 */
package velnerel.game.ms3.Google;

import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlDragBar;
import velnerel.lib.CtrlRichTextBox;
import velnerel.lib.CtrlStatic;
import velnerel.lib.Graphics;
import velnerel.lib.MSTextFile;
import velnerel.lib.MathExt;

public class CtrlBuild extends CtrlBase {
	int nUsingTurn, nAvail = 5, nWasteLand;
	CtrlDragBar bar[] = new CtrlDragBar[5];
	/**
	 * Per row: fUnit is the amount built per turn, nCurrent the starting count, and nUT the turns
	 * this row's change costs.
	 */
	int fUnit[] = new int[5], nCurrent[] = new int[5], nUT[] = new int[5];
	String strBuild[] = {"농장", "마을", "병영", "시장", "성"};
	int rgbType[] = {0xff00, 0xa0f3, 0xff8000, 0xf7bb1d, 0xa0a0a0};
	boolean bConstruct = true;
	int nLeftTurn = NationInfo.nLeftTurn;
	
	public CtrlBuild(MSTextFile txt, float w, float y, boolean isConstruct) {
		bConstruct = isConstruct;
		nAvail = !bConstruct ? 4 : 5;
		CtrlDragBar sel;
		
		// Rows stack from the top at 56 px each, whatever y was passed.
		y = 0;
		for(int i = 0;i < nAvail;i ++) {
			// Row i reads arguments i*3+1 (count), i*3+2 (unit) and i*3+3 (maximum); row 1, for
			// example, reads 4, 5 and 6.
			fUnit[i] = txt.getIntArg(i*3+2);
			nCurrent[i] = txt.getIntArg(i*3+1);
			
			// Info is updated before the viewport because updateViewport reads nUsingTurn, nUT and
			// nWasteLand.
			bar[i] = sel = new CtrlDragBar(0, txt.getIntArg(i*3+3), 1, nCurrent[i]) {
				@Override public void OnSelChange(int current) {
					super.OnSelChange(current);
					CtrlBuild.this.updateInfo();
					CtrlBuild.this.updateViewport();
				}
			};
			sel.setBounds(190, y, w-200, 56);
			sel.rgbOld = rgbType[i];
			sel.rgbNew = !bConstruct ? 0xff0000 : Graphics.getRGB(50, rgbType[i], 0xffffff);
			sel.setID(i);
			addChild(sel);
			// Label ids 10+i let updateInfo find each label by its row.
			CtrlStatic chd = (CtrlStatic)addChild(new CtrlStatic(png.prepareImages(2, 28 + i), strBuild[i]));
			chd.setBounds(0, y, 190, 56);
			chd.setID(10 + i);
			
			y += 56;
		}
		updateInfo();
		updateViewport();
	}
	
	void updateInfo() {
		int total = 0;
		
		nUsingTurn = 0;
		for(int i = 0;i < nAvail;i ++) {
			int sel = bar[i].nSelect;
			// Index 4 takes no land, so it is left out of the land total.
			if(i != 4)total += sel;
			nUT[i] = MathExt.intMost(Math.abs(sel - nCurrent[i]) / (float)fUnit[i]);
			((CtrlStatic)getChildByID(i+10)).rgbFont = sel == nCurrent[i] ? 0xa0a0a0 : 0xffffff;
			nUsingTurn += nUT[i];
			// Example: a selection of 30 on a bar with nMax 120 shows 25%.
			getChildByID(i+10).setText(strBuild[i] + " " + sel + "\n(" + sel * 100 / bar[i].nMax + "%)");
		}
		nWasteLand = NationInfo.nLand - total;
	}
	
	void updateViewport() {
		int i, turn, amt;
		
		for(i = 0;i < nAvail;i ++) {
			// Turns available to this row are the turns left minus those used by the other rows.
			// With 10 left, 6 used and 2 of them here, the result is 6.
			turn = NationInfo.nLeftTurn - nUsingTurn + nUT[i];
			
			if(bConstruct) {
				// Building is capped by the turns, counted from the built count, and by waste land,
				// counted from the slider's value (nWasteLand already leaves out its own drag);
				// index 4 takes no land, so only the turns cap it.
				amt = nCurrent[i] + turn * fUnit[i];
				// Example: count 20, 6 turns, unit 3 gives 38. With a selection of 25 and 5 waste
				// land, the cap is min(38, 30) = 30.
				if(i != 4)amt = Math.min(amt, bar[i].nSelect + nWasteLand);
				// Extend dragging area using wasted land
				bar[i].setViewPort(nCurrent[i], Math.max(nCurrent[i], amt));
			}
			else {
				// Example: count 30, 4 turns, unit 5 gives 10. Row 1 never drops below 10; the
				// other rows stop at 0.
				amt = Math.max(i == 1 ? 10 : 0, nCurrent[i] - turn * fUnit[i]);
				bar[i].setViewPort(amt, nCurrent[i]);
			}
		}
	}
	
	@Override public void OnPaint(Graphics g) {
		String info = "&F8&요구 턴 :&F15&" + nUsingTurn + "&F8&, 황무지 :&F15&" + nWasteLand;
		CtrlRichTextBox.drawColorString(
			g, info, width/2.0f, nAvail * 56, Graphics.TOP | Graphics.HCENTER);
	}
	
	@Override public String toString() {
		String n = "";
		
		// Returns null when the summed turn cost is 0.
		if(nUsingTurn == 0)return null; // no change
		for(int i = 0;i < nAvail;i ++) {
			if(i > 0)n += ",";
			n += Integer.toString(bar[i].nSelect-bar[i].nMin);
		}
		return n;
	}
}
