/*
 * Builds intents and fragment descriptors that open a detail screen, putting the item id and
 * detail type into a Bundle. A content URI is first matched to a type and its trailing id parsed,
 * then passed to the int overloads. DetailViewConfiguration supplies the class for each type, and
 * FeatureHelper wraps it.
 */
package com.allevan.android.goevent.goframework;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.net.Uri;
import android.os.Bundle;

import com.allevan.android.goevent.derivation.DetailViewConfiguration;
import com.allevan.android.goevent.derivation.FeatureHelper;

public class GODetailsIntent {
	
	public static final String EXTRA_GOEVENT_ID = "com.allevan.android.goevent.extra.GOEVENT_ID";
	public static final String EXTRA_GOEVENT_TYPE = "com.allevan.android.goevent.extra.GOEVENT_TYPE";
	
	/**
	 * Built once in the static block. Each * matches a single path segment, so .../artists/42
	 * matches and a deeper path does not.
	 */
	private static final UriMatcher uriMatcher;
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.allevan.android.panorama.schedule", "artists/*", 1024);
		uriMatcher.addURI("com.allevan.android.panorama.schedule", "events/*", 1280);
		uriMatcher.addURI("com.allevan.android.panorama.schedule", "venues/*", 1536);
	}
	
	private GODetailsIntent() {}
	
	public static Intent createIntent(final Context context, final Uri uri) {
		int type = -1;
		
		// Map matched content URIs to detail types: artist 2, event 0, venue 4
		switch (uriMatcher.match(uri)) {
			case 1024:
				type = 2;
				break;
			
			case 1280:
				type = 0;
				break;
				
			case 1536:
				type = 4;
				break;
		}
		
		
		if (type != -1) {
			// parseId reads the last path segment as a number, throws on a non-numeric segment,
			// and the resulting long is narrowed to int.
			return createIntent(context, type, (int)ContentUris.parseId(uri));
		}
		
		// An unmatched URI yields null, so callers must check before using the intent.
		return null;
	}
	
	public static Intent createIntent(final Context context, final int type, final int id) {
		return createIntent(context, type, id, null);
	}
	
	public static Intent createIntent(final Context context, final int type, final int id, final Bundle extra) {
        // A supplied bundle is filled in place, so the caller's object gains the id and type, and
        // any values already under those keys are overwritten.
        Bundle bundle = extra;

        if(bundle == null)
            bundle = new Bundle();

		bundle.putInt(EXTRA_GOEVENT_ID, id);
		bundle.putInt(EXTRA_GOEVENT_TYPE, type);
		
		return FeatureHelper.createModalFragmentActivity(context, DetailViewConfiguration.getDetailClassForType(type), bundle);
	}
	
	public static FeatureHelper.FragmentIntent createFragmentIntent(final Context context, final int type, final int id) {
		final Class fragmentClass = DetailViewConfiguration.getDetailClassForType(type);
		FeatureHelper.FragmentIntent fragmentIntent = null;
		
		// Unlike createIntent, which passes the class on unchecked, a null class here makes the
		// method return null.
		if (fragmentClass != null) {
			final Bundle bundle = new Bundle();
			
			bundle.putInt(EXTRA_GOEVENT_ID, id);
			bundle.putInt(EXTRA_GOEVENT_TYPE, type);
			
			fragmentIntent = new FeatureHelper.FragmentIntent(fragmentClass, bundle);
		}
		
		return fragmentIntent;
	}
	
}
