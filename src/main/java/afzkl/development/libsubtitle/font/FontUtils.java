/*
 * Builds the list of fonts a user can pick from. Three platform faces come first, then every font
 * in the app's "fonts" asset folder, then any .ttf or .otf files in an optional folder on disk.
 * The list is sorted by Font's natural ordering. Each font is named after its file name with the
 * last extension removed. A file that cannot be loaded is logged and skipped. getFontByName
 * rebuilds the whole list on every call and picks from it by exact name.
 */
package afzkl.development.libsubtitle.font;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class FontUtils
{
    public static final ArrayList<Font> getFontList(Context ctx, String font_folder)
    {
        ArrayList<Font> fonts = new ArrayList<Font>();

        AssetManager mgr = ctx.getAssets();

        fonts.add(new Font("Sans Serif Bold", Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)));

        fonts.add(new Font("Sans Serif", Typeface.SANS_SERIF));

        fonts.add(new Font("Monospace", Typeface.MONOSPACE));

        /*
          *   Add the fonts bundled in the assets "fonts" folder
          */
        String[] list = null;

        try
        {
            list = mgr.list("fonts");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        if (list != null)
        {
            for (String font : list)
            {
                String name = font;
                // Only the text after the last dot is dropped, so "My.Font.ttf" becomes "My.Font".
                // A name with no dot is kept whole.
                if (name.contains("."))
                {
                    name = name.substring(0, name.lastIndexOf("."));
                }

                try
                {
                    fonts.add(new Font(name, Typeface.createFromAsset(mgr,
                            "fonts/" + font)));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Log.d("libsubtitle", "font error: " + font);
                    continue;
                }
            }
        }

        // A null or empty folder means asset and platform fonts only.
        if (font_folder != null && !font_folder.equals(""))
        {
            File folder = new File(font_folder);
            if (folder.exists() && folder.isDirectory())
            {
                File[] font_list = null;
                try
                {
                    font_list = folder.listFiles(new FilenameFilter()
                    {
                        @Override
                        public boolean accept(File dir, String filename)
                        {
                            // The extension check is case-insensitive, so "ARIAL.TTF" is accepted.
                            // Other files in the folder are ignored.
                            return filename.toLowerCase().endsWith(".ttf") || filename.toLowerCase().endsWith(".otf");
                        }
                    });
                }
                catch (SecurityException e)
                {
                    e.printStackTrace();
                }

                // listFiles can return null when the folder cannot be read, so the disk step is
                // skipped in that case.
                if (font_list != null)
                {
                    for (File file : font_list)
                    {
                        String name = file.getName();
                        if (name.contains("."))
                        {
                            name = name.substring(0, name.lastIndexOf("."));
                        }

                        try
                        {
                            fonts.add(new Font(name, Typeface.createFromFile(file)));
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            continue;
                        }
                    }
                }
            }
        }

        // Sorting happens after all three sources are added, so the platform faces are not
        // guaranteed to stay at the top.
        Collections.sort(fonts);

        return fonts;
    }

    public static final Font getFontByName(String name, Context ctx, String font_folder)
    {
        Font font = null;

        ArrayList<Font> availableFonts = FontUtils.getFontList(ctx, font_folder);

        // Matching is exact and case-sensitive. If two fonts share a name, the first one in sorted
        // order wins.
        for (Font f : availableFonts)
        {
            if (f.getName().equals(name))
            {
                font = f;
                break;
            }
        }

        // An unknown name, or a null one, falls back to a bold default face under the same name as
        // the first built-in entry.
        if (font == null)
        {
            font = new Font("Sans Serif Bold", Typeface.DEFAULT_BOLD);
        }

        return font;
    }
}
