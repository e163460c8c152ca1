/*
 * Builds slide and rotate view animations and starts them, tracking in one static flag whether an
 * animation is running. startAnimation picks an animation by type constant through getAnimation,
 * attaches a listener that runs the optional AnimDone callback and clears the flag, then starts it
 * on the view. resBottomIn and resBottomOut slide a view and, when done, move it in layout by
 * rewriting its bottom margin.
 */
package me.welvilix.newgirl.ui.util;

import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

/**
 * 封装界面切换时的动画效果
 * 
 */
public class AnimationUtil {

	// TOP
	public static final int ANIM_TOP_OUT = 0x0B;
	public static final int ANIM_TOP_IN = 0x0C;
	// BOTTOM
	public static final int ANIM_BOTTOM_OUT = 0x0D;
	public static final int ANIM_BOTTOM_IN = 0x0E;
	// ROTATE
	public static final int ANIM_ROTATE_S = 0x0F;
	public static final int ANIM_ROTATE_E = 0x10;
	
	/**
	 * Shared by all views: set just before each start and cleared in each end listener, so with
	 * overlapping animations the first to finish clears it while others still run.
	 */
	private static boolean isRun = false;

	private static final long DEFAULT_DURATION = 300;

	/**
	 * 多种动画开关,动画默认时间
	 */
	public static void startAnimation(View view, int type) {
		startAnimation(view, type, null, DEFAULT_DURATION);
	}

	public static void startAnimation(View view, int type, final AnimDone ad) {
		startAnimation(view, type, ad, DEFAULT_DURATION);
	}

	/**
	 * 多种动画开关
	 * 
	 * @param duration
	 *            动画时间
	 */
	public static void startAnimation(View view, int type, final AnimDone ad, long duration) {
		// Type must be one of the six ANIM_ constants; any other value makes getAnimation return
		// null, and setting the listener on it throws NullPointerException.
		Animation anim = getAnimation(view, type, duration);
		anim.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			// The callback runs before the flag is cleared, so isRuning() still returns true
			// inside onAnimDone.
			public void onAnimationEnd(Animation animation) {
				if (ad != null)
					ad.onAnimDone();
				isRun = false;
			}
		});
		isRun = true;
		view.startAnimation(anim);
	}

	public static boolean isRuning() {
		return isRun;
	}

	public interface AnimDone {
		void onAnimDone();
	}

	/**
	 * 多种动画生成
	 * 
	 * @param duration
	 *            动画时间
	 */
	private static Animation getAnimation(View view, int type, long duration) {
		Animation animation = null;
		switch (type) {
		case ANIM_TOP_OUT:
			animation = buildTopOut(view, duration);
			break;

		case ANIM_TOP_IN:
			animation = buildTopIn(view, duration);
			break;

		case ANIM_BOTTOM_OUT:
			animation = buildBottomOut(view, duration);
			break;

		case ANIM_BOTTOM_IN:
			animation = buildBottomIn(view, duration);
			break;

		case ANIM_ROTATE_S:
			animation = buildRotate(view, duration, 0, 180);
			break;
			
		case ANIM_ROTATE_E:
			animation = buildRotate(view, duration, 180, 0);
			break;
		}
		return animation;
	}

	/**
	 * Offsets come from view.getHeight() at build time; a view not yet laid out has height 0 and
	 * does not move. For a 200 px view this slides Y from 0 to -200.
	 */
	public static Animation buildTopOut(View view, long duration) {
		// 从上边出去的动画
		TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -view.getHeight());
		animation.setDuration(duration);
		return animation;
	}

	public static Animation buildTopIn(View view, long duration) {
		// 从上边进入的动画
		TranslateAnimation animation = new TranslateAnimation(0, 0, -view.getHeight(), 0);
		animation.setDuration(duration);
		return animation;
	}

	public static Animation buildBottomOut(View view, long duration) {
		TranslateAnimation animation = new TranslateAnimation(0, 0, 0, view.getHeight());
		animation.setDuration(duration);
		return animation;
	}

	public static Animation buildBottomIn(View view, long duration) {
		TranslateAnimation animation = new TranslateAnimation(0, 0, view.getHeight(), 0);
		animation.setDuration(duration);
		return animation;
	}

	public static Animation buildRotate(View view, long duration, int from, int to) {
		// The pivot is the view's center in its own coordinates; setFillAfter keeps the end angle,
		// so ANIM_ROTATE_S leaves the view at 180 degrees until ANIM_ROTATE_E turns it back to 0.
		RotateAnimation ra = new RotateAnimation(from, to, view.getWidth() / 2, view.getHeight() / 2);
		ra.setFillAfter(true);
		ra.setDuration(duration);
		return ra;
	}

	/**
	 * 视图向上滑动，结束后设置底部边距
	 * 
	 * @param layout
	 *            移动的视图
	 * @param outDisHeight
	 *            移动高度
	 * @param distance
	 *            结束后底部边距的负值
	 */
	public static void resBottomIn(final View layout, final int outDisHeight, final int distance) {
		// The translation is visual only; at the end the listener clears it and sets bottomMargin
		// to -distance so the real layout takes over. The view's params must be
		// RelativeLayout.LayoutParams, or the cast throws.
		TranslateAnimation tAnim = new TranslateAnimation(0, 0, 0, -outDisHeight);
		tAnim.setDuration(DEFAULT_DURATION);
		tAnim.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				layout.clearAnimation();
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layout.getLayoutParams();
				lp.bottomMargin = -distance;
				layout.requestLayout();
				isRun = false;
			}
		});
		isRun = true;
		layout.startAnimation(tAnim);
	}

	/**
	 * 视图向下滑动，结束后设置底部边距
	 * 
	 * @param layout
	 *            移动的视图
	 * @param outDisHeight
	 *            移动高度
	 * @param distance
	 *            结束后底部边距的负值
	 */
	public static void resBottomOut(final View layout, final int outDisHeight, final int distance) {
		// Slides down by outDisHeight instead of up; for example distance 300 ends with
		// bottomMargin -300.
		TranslateAnimation tAnim = new TranslateAnimation(0, 0, 0, outDisHeight);
		tAnim.setDuration(DEFAULT_DURATION);
		tAnim.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				layout.clearAnimation();
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layout.getLayoutParams();
				lp.bottomMargin = -distance;
				layout.requestLayout();
				isRun = false;
			}
		});
		isRun = true;
		layout.startAnimation(tAnim);
	}

	public static void popIn(View view, Animation animation) {
		// Does not set isRun, so isRuning() does not report animations started here.
		Log.d("demo1", "pop in");
		view.startAnimation(animation);
	}

}
