/*
 * Static helpers that run short Android view animations: alpha fades that show, hide or pulse a
 * view, and animations loaded from resources that swap a button's image or slide a view.
 * Multi-step effects are chained, with each step's onAnimationEnd starting the next, so the steps
 * run strictly in order on the same view. Visibility follows the animation edges: a view is made
 * VISIBLE before a show starts and set GONE only once a hide ends.
 */
package com.zalbetia.common;

import android.content.Context;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageButton;

import com.evriza.R;

public class AnimationUtils {
	 /**
	  * Pulses the view. It fades from the view's current alpha property to 1 over 500 ms, holds
	  * for 1000 ms, then fades to 0.2 over 1000 ms and stays there because of fillAfter. Clearing
	  * first drops any running step, so a new call restarts the whole sequence.
	  */
	 public static void runAnimationShowView(final View mView){
	        mView.clearAnimation();
	        float currentVisibility = mView.getAlpha();
	        AlphaAnimation fadeInAnimation = new AlphaAnimation(currentVisibility, 1);
	        fadeInAnimation.setInterpolator(new AccelerateInterpolator());
	        fadeInAnimation.setDuration(500);
	        fadeInAnimation.setFillAfter(true);
	        // An alpha animation from 1 to 1 changes nothing on screen; it only acts as a 1000 ms
	        // pause between the fade-in and the fade-out.
	        final AlphaAnimation wait = new AlphaAnimation(1, 1);
	        wait.setInterpolator(new AccelerateInterpolator());
	        wait.setDuration(1000);
	        wait.setFillAfter(true);
	        final AlphaAnimation fadeOutAnimation = new AlphaAnimation(1, 0.2f);
	        fadeOutAnimation.setInterpolator(new AccelerateInterpolator());
	        fadeOutAnimation.setDuration(1000);
	        fadeOutAnimation.setFillAfter(true);
	 
	        fadeInAnimation.setAnimationListener(new AnimationListener() {
	            @Override
	            public void onAnimationStart(Animation anim) {
	            }
	            @Override
	            public void onAnimationRepeat(Animation anim) {
	            }
	            @Override
	            public void onAnimationEnd(Animation anim) {
	                // Each end listener starts the next step, giving the order fade-in, wait,
	                // fade-out.
	                mView.startAnimation(wait);
	            }
	        });
	        wait.setAnimationListener(new AnimationListener() {
	            @Override
	            public void onAnimationStart(Animation anim) {
	            }
	            @Override
	            public void onAnimationRepeat(Animation anim) {
	            }
	            @Override
	            public void onAnimationEnd(Animation anim) {
	                mView.startAnimation(fadeOutAnimation);
	            }
	        });
	        mView.startAnimation(fadeInAnimation);
	    }

	 /**
	  * Visibility is set first because a hidden view would not draw the 200 ms fade from 0 to 1.
	  */
	 public static void showView(final View view) {
		 view.setVisibility(View.VISIBLE);
		 Animation animShow = new AlphaAnimation(0, 1);
		 animShow.setInterpolator(new AccelerateInterpolator());
		 animShow.setDuration(200);
		 animShow.setFillAfter(true);
        view.startAnimation(animShow);
    }
	 /**
	  * The view fades out over 200 ms and is set GONE only when the fade ends, so it keeps its
	  * layout space until then.
	  */
	 public static void hideView(final View view){
		 Animation animHide = new AlphaAnimation(1, 0);
		 animHide.setInterpolator(new AccelerateInterpolator());
		 animHide.setDuration(200);
		 animHide.setFillAfter(true);
		 animHide.setAnimationListener(new AnimationListener() {
	            @Override
	            public void onAnimationStart(Animation anim) {
	            }
	            @Override
	            public void onAnimationRepeat(Animation anim) {
	            }
	            @Override
	            public void onAnimationEnd(Animation anim) {
	            	view.setVisibility(View.GONE);
	            }
	     });
		 view.startAnimation(animHide);
	 }
	 
	 /**
	  * Swaps the image in two 80 ms phases. The zoom_out animation plays on the old image. Its end
	  * handler then sets resource rid and attaches zoom_in, so the new image appears between the
	  * two phases.
	  */
	 public static void changeButtonImage(final Context context, final ImageButton imvButton, final int rid){
		 		imvButton.clearAnimation();
		 		final Animation zoomIn = android.view.animation.AnimationUtils.loadAnimation(context, R.anim.zoom_in);
		 		zoomIn.setDuration(80);
		        final Animation zoomOut= android.view.animation.AnimationUtils.loadAnimation(context, R.anim.zoom_out);
		        zoomOut.setDuration(80);
		        zoomOut.setAnimationListener(new AnimationListener() {
		            @Override
		            public void onAnimationStart(Animation anim) {
		            }
		            @Override
		            public void onAnimationRepeat(Animation anim) {
		            }
		            @Override
		            public void onAnimationEnd(Animation anim) {
		           	 imvButton.setImageResource(rid);
		           	 imvButton.setAnimation(zoomIn);
		            }
		        });
		        imvButton.setAnimation(zoomOut);
		 }

		/**
		 * Sets the view GONE only after the 160 ms slide_out_right animation ends.
		 */
		public static void slideHideButtonAttach(Context context,final View imvButton){
			imvButton.clearAnimation();
			Animation slideHide= android.view.animation.AnimationUtils.loadAnimation(context, R.anim.slide_out_right);
			slideHide.setDuration(160);
			slideHide.setAnimationListener(new AnimationListener() {
		            @Override
		            public void onAnimationStart(Animation anim) {
		            }
		            @Override
		            public void onAnimationRepeat(Animation anim) {
		            }
		            @Override
		            public void onAnimationEnd(Animation anim) {
		            	imvButton.setVisibility(View.GONE);
		            }
		        });
			imvButton.setAnimation(slideHide);
		}
		
		/**
		 * The view is made VISIBLE before the 160 ms animation is attached. The end listener is
		 * empty, so the view stays visible afterwards.
		 */
		public static void slideShowButtonAttach(Context context,final View imvButton){
			imvButton.setVisibility(View.VISIBLE);
			imvButton.clearAnimation();
			Animation slideShowAttach= android.view.animation.AnimationUtils.loadAnimation(context, R.anim.slide_out_left);
			slideShowAttach.setDuration(160);
			slideShowAttach.setAnimationListener(new AnimationListener() {
		            @Override
		            public void onAnimationStart(Animation anim) {
		            }
		            @Override
		            public void onAnimationRepeat(Animation anim) {
		            }
		            @Override
		            public void onAnimationEnd(Animation anim) {
		            }
		        });
			imvButton.setAnimation(slideShowAttach);
		}
}
