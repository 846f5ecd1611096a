/*
 * Provides the list adapter that shows each Font's name in that font's own typeface, for a spinner
 * or a dialog list. The adapter reads from the list it is given and does not copy it. The dropdown
 * flag picks the row layout when a row is first inflated.
 */
package afzkl.development.libsubtitle.font;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class FontSpinnerAdapter extends BaseAdapter
{
    /**
     * Read only when a row is inflated, so changing it later affects new rows but not rows that
     * are reused.
     */
    boolean dropdownMenu = false;
    LayoutInflater mInflater;
    ArrayList<Font> mFontList;

    public FontSpinnerAdapter(Context ctx, ArrayList<Font> fontList)
    {
        mFontList = fontList;

        mInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setDropdownMenu(boolean dropdown)
    {
        dropdownMenu = dropdown;
    }

    @Override
    public int getCount()
    {
        return mFontList.size();
    }

    @Override
    public Font getItem(int i)
    {
        return mFontList.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        // Every row reports id 0, so callers have to tell rows apart by position.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup)
    {
        View v = view;

        // Reuses a row passed back in. Only a null view leads to inflating, which is where the
        // layout and padding are chosen.
        if (v == null)
        {
            v = mInflater.inflate(
                    dropdownMenu ? android.R.layout.simple_spinner_item
                            : android.R.layout.select_dialog_item, null);

            if (dropdownMenu)
            {
                v.setPadding(10, 10, 10, 10);
            }
        }

        ((TextView) v).setTypeface(getItem(i).getTypeface());
        ((TextView) v).setText(getItem(i).getName());

        return v;
    }
}
