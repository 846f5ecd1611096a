/*
 * Pairs an index with a top value, both set by the constructor.
 */
package jallador.videoplayer.gom.dataObjects;

public class ScrollPosition {
	public int index = 0;
	public int top = 0;
	
	public ScrollPosition(int index, int top) {
		this.index = index;
		this.top = top;
	}
}
