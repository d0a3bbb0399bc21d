package ui;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.telbeza.chess.CapturedPiecesView;
import com.telbeza.chess.ChessBoard2d;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Board art: a theme is a zip of the theme files, unpacked into the app's files dir, where they
 * replace the built-in drawables.
 */
public class DrawableLoader {
	public static final String[] themeFiles = {"piece_set.png", "dark_square.png", "light_square.png"};

	/** The installed theme file if there is one, else the resource. */
	public static Drawable load(Context context, String file, int resId) {
		File f = new File(context.getFilesDir(), file);
		// Each file is checked on its own, so a theme with only some files mixes with the built-in
		// art.
		if (f.exists())
			return Drawable.createFromPath(f.getPath());
		return context.getResources().getDrawable(resId);
	}

	/**
	 * Unpacks the theme files found in the zip and flags the board bitmaps for reload; a file with
	 * none of them is no theme.
	 */
	public static void installTheme(Context context, InputStream in) throws IOException {
		ZipInputStream zip = new ZipInputStream(in);
		int installed = 0;
		byte[] buffer = new byte[8192];
		for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
			// Only the last path part is compared, so theme files inside any folder of the zip
			// still install.
			String name = new File(entry.getName()).getName();
			if (entry.isDirectory() || !Arrays.asList(themeFiles).contains(name))
				continue;
			FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), name));
			// Reading stops at the end of the entry, where read gives -1.
			for (int n = zip.read(buffer); n > 0; n = zip.read(buffer))
				out.write(buffer, 0, n);
			out.close();
			// Counts entries, not distinct names. A repeated name is written again and the last
			// copy wins.
			installed++;
		}
		zip.close();
		if (installed == 0)
			throw new IOException("The file holds none of the theme files");
		// Reached only after at least one file was written. The flags make the views rebuild their
		// bitmaps.
		BoardView.themeDirty = true;
		ChessBoard2d.needsReload = true;
		CapturedPiecesView.bitmapsDirty = true;
	}
}
