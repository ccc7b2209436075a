/*
 * A layout that blinks its iv_cable image while attached to a window. Attaching sets m_isRunning
 * and starts AnimTask, whose background loop flips a boolean every 500 ms and publishes it. The
 * UI-thread progress callback then sets the image's alpha to 0.5 or 1.0, and detaching clears the
 * flag so the loop ends.
 */
package com.mellaro.shared;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mellaro.shared.R;

public class VideoSourceView extends RelativeLayout {
	public VideoSourceView(Context context) {
		super(context);
	}
	public VideoSourceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public VideoSourceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public VideoSourceView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The child is found only after inflation. If the layout has no such child, the field
		// stays null and the blinking does nothing.
		_ivCable=findViewById(R.id.iv_cable);
	}

	private ImageView _ivCable;
	private boolean m_isRunning =false;

	private class AnimTask extends AsyncTask<Void,Boolean,Void>{
		@Override
		protected Void doInBackground(Void... params) {
			// b is flipped before the first publish, so the image starts at alpha 1.0 and then
			// alternates.
			boolean b=true;
			while (m_isRunning){
				b=!b;
				publishProgress(b);
				Utils.sleep(500);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Boolean... values) {
			super.onProgressUpdate(values);
			if(_ivCable!=null){
				if(values[0]){
					_ivCable.setAlpha(0.5f);
				}else{
					_ivCable.setAlpha(1.0f);
				}
			}
		}
	}
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The loop in AnimTask reads this flag, and clearing it on detach ends the loop. The task
		// runs on the thread pool so its loop does not hold up the default serial executor.
		m_isRunning=true;
		new AnimTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The loop sees the cleared flag only at its next check, up to 500 ms later.
		m_isRunning=false;
	}
}
