/*
 * Robolectric shadow of AsyncQueryHandler. It runs the query through the resolver captured from
 * the constructor, then posts the onQueryComplete call to the handler instead of making it before
 * startQuery returns. Tests must idle the handler's looper to see the result.
 */
package kr.valnofen.tomplayerfull;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * As on a device, a query's result reaches onQueryComplete later, on the handler's own looper
 * (Robolectric's own shadow calls it before startQuery returns).
 */
@Implements(AsyncQueryHandler.class)
public class AsyncQueryShadow {
	@RealObject
	private AsyncQueryHandler m_oReal;
	private ContentResolver m_oResolver;

	@Implementation
	protected void __constructor__(ContentResolver resolver) {
		// Keeps the resolver given to the handler's constructor for startQuery.
		m_oResolver = resolver;
	}

	@Implementation
	protected void startQuery(int token, Object cookie, Uri uri, String[] projection, String selection,
			String[] selectionArgs, String orderBy) {
		// The query runs at once on the calling thread; only the callback is deferred.
		Cursor cursor = m_oResolver.query(uri, projection, selection, selectionArgs, orderBy);
		// Reflection is needed because onQueryComplete is protected. It is called on the real
		// object, so a subclass override runs. The token and cookie reach it unchanged.
		m_oReal.post(() -> ReflectionHelpers.callInstanceMethod(m_oReal, "onQueryComplete",
				ClassParameter.from(int.class, token), ClassParameter.from(Object.class, cookie),
				ClassParameter.from(Cursor.class, cursor)));
	}
}
