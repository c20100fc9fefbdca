/*
 * Static helpers that wrap a target activity class and an optional extras bundle in an explicit
 * Intent and start it from the given context. They differ in launch flags, in whether a result is
 * requested or set, and in whether the calling activity is finished afterwards. Methods that cast
 * context to Activity need an Activity and throw ClassCastException for any other Context.
 */
package kr.valnofen.tomplayerfull.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import kr.valnofen.tomplayerfull.MainActivity;
import kr.valnofen.tomplayerfull.music.CreatePlaylistActivity;
import kr.valnofen.tomplayerfull.music.MusicMainActivity;
import kr.valnofen.tomplayerfull.video.VideoMainActivity;

public class UtilIntentHandler {
	public final static int CONSTANTS_RESULT_FOR_ALBUM_AND_ARTIST_ACTIVITIES = 100;
	
	public static void nextActivity(Context context, Class<?> pobClass, Bundle poPram){
		Intent intent = new Intent(context, pobClass);
		if ( poPram != null ){
			intent.putExtras( poPram );
		}
		context.startActivity(intent);
	}
	
	/**
	 * The request code 100 comes back in the caller's onActivityResult, which lets the caller tell
	 * results from this launch apart.
	 */
	public static void nextResultActivity(Context context, Class<?> pobClass, Bundle poPram){
		Intent intent = new Intent(context, pobClass);
		if ( poPram != null ){
			intent.putExtras( poPram );
		}
		
		((Activity) context).startActivityForResult(intent, CONSTANTS_RESULT_FOR_ALBUM_AND_ARTIST_ACTIVITIES);
	}
	
	/**
	 * setResult is a Boolean, so null throws NullPointerException on unboxing; when it is true,
	 * the same intent with its extras is also handed back as the RESULT_OK data of the activity
	 * being finished.
	 */
	public static void nextFlingActivity(Context context, Class<?> pobClass, Bundle poPram, Boolean setResult){
		Intent intent = new Intent(context, pobClass);
		if ( poPram != null ){
			intent.putExtras( poPram );
		}
		context.startActivity(intent);
		if(setResult){
			((Activity) context).setResult(Activity.RESULT_OK, intent);
		}
		((Activity) context).finish();
	}
	
	public static void nextReorderActivity(Context context, Class<?> pobClass, Bundle poPram){
		Intent intent = new Intent(context, pobClass);
		if ( poPram != null ){
			intent.putExtras( poPram );
		}
		// Brings an existing instance of the target to the front of the task instead of creating a
		// new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		context.startActivity(intent);
	}
	
	public static void nextHomeActivity(Context context, Bundle poPram){
		Intent intent = new Intent(context, MainActivity.class);
		if ( poPram != null ){
			intent.putExtras( poPram );
		}
		// CLEAR_TOP removes the activities above an existing MainActivity, and SINGLE_TOP delivers
		// the intent to that instance instead of recreating it; the caller is then finished.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
		((Activity) context).finish();
	}
	
	public static void nextMusicActivity(Context context, Bundle poPram){
		Intent intent = new Intent(context, MusicMainActivity.class);
		if ( poPram != null ){
			intent.putExtras( poPram );
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
	}
	
	public static void nextVideoActivity(Context context, Bundle poPram){
		Intent intent = new Intent(context, VideoMainActivity.class);
		if ( poPram != null ){
			intent.putExtras( poPram );
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
	}
	
	/**
	 * No extras are passed; SINGLE_TOP avoids a second copy when CreatePlaylistActivity is already
	 * on top.
	 */
	public static void nextCreatePlaylistActivity(Context context){
		Intent intent = new Intent(context, CreatePlaylistActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
	}
}
