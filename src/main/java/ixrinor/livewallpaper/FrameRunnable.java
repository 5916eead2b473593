/*
 * Handler task for the wallpaper loop: it draws a frame only while the shared service flags a
 * redraw or preview, and drawFrame re-posts it.
 */
package ixrinor.livewallpaper;

final class FrameRunnable implements Runnable {
	final KingfisherEngine engine;

	FrameRunnable(KingfisherEngine engine) {
		this.engine = engine;
	}

	/** 描画を繰り返すRunnable */
    @Override
    public final void run() {
    	// When neither flag is set nothing is drawn, and since only drawFrame re-posts this task,
    	// the loop stops.
    	if(engine.service.needsRedraw) {
    		engine.drawFrame();
    	} else
    	 if(engine.service.preview) {
    		engine.drawFrame();
    	}
    }
}
