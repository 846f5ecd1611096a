package afzkl.development.libsubtitle.font;

import android.graphics.Typeface;

/**
 * A typeface with the name it is listed under; fonts are ordered by name.
 */
public class Font implements Comparable<Font>
{
    private String mName;
    private Typeface mTypeface;

    public Font(String name, Typeface typeface)
    {
        mName = name;
        mTypeface = typeface;
    }

    public String getName()
    {
        return mName;
    }

    public Typeface getTypeface()
    {
        return mTypeface;
    }

    @Override
    public int compareTo(Font another)
    {
        // Case is ignored, so "arial" and "Arial" compare equal; a null name throws.
        return mName.compareToIgnoreCase(another.mName);
    }
}
