import javax.microedition.lcdui.Image;

/**
 * FrameSet represents a list of images, and the timing between them.
 */
class FrameSet {

	// the frames in the set
	Image[] frames;
	// how long to show each frame
	int[] frameDelays;
	// how many frames there are in the set
	int frameCount;

	/**
	 * Leaves every field unset; callers fill frames, frameDelays and frameCount.
	 */
	FrameSet() {
	}

}
