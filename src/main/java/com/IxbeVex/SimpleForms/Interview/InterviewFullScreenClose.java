/*
 * Shows a close button over full-screen content that the user can tap or drag. A tap sends
 * CLOSE_FULLSCREEN through QuestionHandler, which the host must assign; while it is null, taps do
 * nothing. Moving the finger more than 10 px starts a platform drag that carries the button as
 * local state. Dropping it on the panel snaps it to the left or right edge at the drop height.
 * Each resume slides the button in from above.
 */
package com.IxbeVex.SimpleForms.Interview;

import android.content.ClipData;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.R;

public class InterviewFullScreenClose extends Fragment {

	/**
	 * Public and assigned by the host; a tap checks it for null before sending.
	 */
	public Handler QuestionHandler;
	protected ImageView btnClose;
	protected View rootView;
	protected LayoutInflater localInflater;
	protected RelativeLayout pnlCloseButton;

	public InterviewFullScreenClose()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Uses the interview theme, and keeps the themed inflater in localInflater.
		inflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(),  App.getInstance().CurrentInterviewTheme));
		localInflater = inflater;
		rootView = inflater.inflate(R.layout.interview_fullscreen, null);
		pnlCloseButton = (RelativeLayout) rootView.findViewById(R.id.pnlCloseButton);
		btnClose = (ImageView) rootView.findViewById(R.id.btnCloseFullScreen);
		setUpDragable();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		TranslateAnimation animation = null;
		
		// Starts 100 px above and slides into place over 500 ms; since fillAfter is false, the
		// view keeps its own layout position afterwards.
		animation = new TranslateAnimation(0.0f,0.0f,-100.0f,0.0f);
		
		animation.setDuration(500);
		
		animation.setFillAfter(false);
		
		btnClose.startAnimation(animation);
	}
	
	
    @SuppressWarnings("deprecation")
	private void setUpDragable()
    {
    	
    	btnClose.setOnTouchListener(new View.OnTouchListener() {
    		private float mDownX;
    		private float mDownY;
    		private final float SCROLL_THRESHOLD = 10;
    		private boolean isOnClick;

    		@Override
    		public boolean onTouch(View v, MotionEvent event) {
    		    switch (event.getAction() & MotionEvent.ACTION_MASK) {
    		    case MotionEvent.ACTION_DOWN:
    		    	mDownX = event.getX();
    		        mDownY = event.getY();
    		        // Each new touch starts out as a possible tap.
    		        isOnClick = true;
    		        break;
    		    case MotionEvent.ACTION_CANCEL:
    		    // An up or cancel counts as a tap only if no drag began during the gesture.
    		    case MotionEvent.ACTION_UP:
    		        if (isOnClick && QuestionHandler != null)
    		        {
        		    	QuestionHandler.sendEmptyMessage(InterviewMainActivity.CLOSE_FULLSCREEN);
    		        }
    		        break;
    		    case MotionEvent.ACTION_MOVE:
    		        // More than 10 px on either axis turns the gesture into a drag, only once per
    		        // gesture. E.g. down at (50,50) and a move to (55,62) gives dy 12, which
    		        // starts it.
    		        if (isOnClick && (Math.abs(mDownX - event.getX()) > SCROLL_THRESHOLD || Math.abs(mDownY - event.getY()) > SCROLL_THRESHOLD)) {
    		            isOnClick = false;
    	    	        // The clip data is empty; the view itself goes as local state so the drop
    	    	        // handler can move it.
    	    	        ClipData data = ClipData.newPlainText("", "");
    	    	        View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
    	    	        v.startDrag(data, shadowBuilder, v, 0);
    	    	        // Hides the button while its drag shadow is shown.
    	    	        v.setVisibility(View.INVISIBLE);
    		        }
    		        break;
    		    default:
    		        // Other actions are not consumed.
    		        return false;
    		    }
    		    return true;
    		}

    		});
    	
    	pnlCloseButton.setOnDragListener(new MyDragListener());
    }
	
    private class MyDragListener implements View.OnDragListener {

        @Override
        public boolean onDrag(View v, DragEvent event) {
            // Handles each of the expected events

            View view = (View) event.getLocalState();

            if(event.getAction() == DragEvent.ACTION_DRAG_STARTED){
                // Returning true on start is what makes the panel receive the later drag events.
                return true;
            } else if(event.getAction() == DragEvent.ACTION_DROP) {
            	float x = event.getX();
            	float y = event.getY();
            	
            	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            	
                // A drop left of the panel's centre aligns the button to the left edge, otherwise
                // to the right.
                lp.addRule(v.getMeasuredWidth() / 2 > x ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);
                // Clamps y so the button stays inside the panel, e.g. panel 800, button 100 and
                // drop at 750: 850 > 800, so y becomes 700.
                y = y + view.getMeasuredHeight() > v.getMeasuredHeight() ? v.getMeasuredHeight() - view.getMeasuredHeight() : y;
                lp.setMargins(0,Math.round(y),0,0);
            	
                view.setLayoutParams(lp);
				view.setVisibility(View.VISIBLE);

            } else if (event.getAction() == DragEvent.ACTION_DRAG_ENTERED) {
                // do nothing
            } else if (event.getAction() == DragEvent.ACTION_DRAG_EXITED) {
                // Makes the button visible again when the drag leaves the panel.
                view.setVisibility(View.VISIBLE);
            } else if (event.getAction() == DragEvent.ACTION_DRAG_ENDED) {
                // do nothing
            }
            
            return true;
         }
     }
    
}
