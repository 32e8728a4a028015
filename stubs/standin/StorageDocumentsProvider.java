package standin;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;

/**
 * Stand-in for the device's external storage documents provider, which Robolectric lacks: a
 * DocumentsProvider over Environment.getExternalStorageDirectory() under the system authority,
 * with document ids such as "primary:AFS/Updater/installed.xml".
 */
public class StorageDocumentsProvider extends DocumentsProvider {
	public static final String AUTHORITY = "com.android.externalstorage.documents";
	private static final String ROOT = "primary";
	private static final String[] ROOT_COLUMNS = {Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_TITLE, Root.COLUMN_FLAGS};
	private static final String[] DOCUMENT_COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
			Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};

	/** Registers the provider with the host, as the system has it. */
	public static void register() {
		ProviderInfo info = new ProviderInfo();
		info.authority = AUTHORITY;
		info.exported = true;
		info.grantUriPermissions = true;
		info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
		info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
		Robolectric.buildContentProvider(StorageDocumentsProvider.class).create(info);
	}

	/** The tree URI that the folder picker answers for a folder of external storage. */
	public static Uri treeUri(String path) {
		return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT + ":" + path);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor queryRoots(String[] projection) {
		MatrixCursor cursor = new MatrixCursor(projection != null ? projection : ROOT_COLUMNS);
		cursor.newRow().add(Root.COLUMN_ROOT_ID, ROOT).add(Root.COLUMN_DOCUMENT_ID, ROOT + ":")
				.add(Root.COLUMN_TITLE, "Internal storage").add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_IS_CHILD);
		return cursor;
	}

	@Override
	public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
		MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
		addRow(cursor, documentId, existing(documentId));
		return cursor;
	}

	@Override
	public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) throws FileNotFoundException {
		MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
		File[] children = existing(parentDocumentId).listFiles();
		if (children != null) {
			for (File child : children) {
				addRow(cursor, childId(parentDocumentId, child.getName()), child);
			}
		}
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
		File file = file(documentId);
		if (!mode.contains("w") && !file.isFile()) {
			throw new FileNotFoundException(documentId);
		}
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
		File parent = existing(parentDocumentId);
		// As the system does, a name that is taken gets a number.
		String name = displayName;
		for (int n = 1; new File(parent, name).exists(); n++) {
			int dot = displayName.lastIndexOf('.');
			name = dot > 0 && !Document.MIME_TYPE_DIR.equals(mimeType)
					? displayName.substring(0, dot) + " (" + n + ")" + displayName.substring(dot)
					: displayName + " (" + n + ")";
		}
		File created = new File(parent, name);
		try {
			if (Document.MIME_TYPE_DIR.equals(mimeType) ? !created.mkdir() : !created.createNewFile()) {
				throw new IOException("Cannot create " + created);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return childId(parentDocumentId, name);
	}

	@Override
	public void deleteDocument(String documentId) throws FileNotFoundException {
		if (!FileUtils.deleteQuietly(existing(documentId))) {
			throw new IllegalStateException("Cannot delete " + documentId);
		}
	}

	@Override
	public boolean isChildDocument(String parentDocumentId, String documentId) {
		String parent = parentDocumentId.endsWith(":") || parentDocumentId.endsWith("/") ? parentDocumentId : parentDocumentId + "/";
		return documentId.startsWith(parent);
	}

	private static String childId(String parentDocumentId, String name) {
		return parentDocumentId.endsWith(":") ? parentDocumentId + name : parentDocumentId + "/" + name;
	}

	private static File file(String documentId) throws FileNotFoundException {
		if (!documentId.startsWith(ROOT + ":")) {
			throw new FileNotFoundException(documentId);
		}
		return new File(Environment.getExternalStorageDirectory(), documentId.substring(ROOT.length() + 1));
	}

	private static File existing(String documentId) throws FileNotFoundException {
		File file = file(documentId);
		if (!file.exists()) {
			throw new FileNotFoundException(documentId);
		}
		return file;
	}

	private static void addRow(MatrixCursor cursor, String documentId, File file) {
		// Files and folders offer only delete, plus write for files or create for folders. Without
		// renameDocument here, a rename reaches the DocumentsProvider default, which throws
		// UnsupportedOperationException, unlike the system's external storage provider, which
		// renames.
		int flags = Document.FLAG_SUPPORTS_DELETE | (file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE);
		// Every file gets application/octet-stream here, unlike the system's external storage
		// provider, which takes the MIME type from the file's extension.
		cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, documentId).add(Document.COLUMN_DISPLAY_NAME, file.getName())
				.add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
				.add(Document.COLUMN_FLAGS, flags).add(Document.COLUMN_SIZE, file.length())
				.add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
	}
}
