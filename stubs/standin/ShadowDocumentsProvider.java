package standin;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Host part: Robolectric's content resolver queries providers in the pre-Android-O form, which
 * DocumentsProvider refuses; Android queries it with query arguments. This shadow passes the
 * query on in that form.
 */
@Implements(DocumentsProvider.class)
public class ShadowDocumentsProvider {
	@RealObject
	private DocumentsProvider realProvider;

	@Implementation
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return realProvider.query(uri, projection, (Bundle) null, null);
	}
}
