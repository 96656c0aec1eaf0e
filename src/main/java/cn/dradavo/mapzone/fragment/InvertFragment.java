package cn.dradavo.mapzone.fragment;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calvira.dradavo.util.AppSettings;

/**
 * 反显设置：选中要素在地图上反显（高亮）时的颜色与线宽，保存在设置中
 */
public class InvertFragment extends Fragment {

    public static final String KEY_INVERT_COLOR = "INVERT_COLOR";
    public static final String KEY_INVERT_LINE_WIDTH = "INVERT_LINE_WIDTH";

    private static final String[] COLOR_NAMES = {"青色", "红色", "黄色"};
    private static final int[] COLORS = {Color.CYAN, Color.RED, Color.YELLOW};
    private static final String[] WIDTH_NAMES = {"细", "中", "粗"};
    private static final float[] WIDTHS = {3f, 5f, 8f};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final AppSettings settings = AppSettings.getInstance();
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 32, 32, 32);

        addTitle(layout, "反显颜色");
        RadioGroup colors = new RadioGroup(getActivity());
        int color = settings.getInt(KEY_INVERT_COLOR, Color.CYAN);
        for (int i = 0; i < COLORS.length; i++) {
            RadioButton button = addChoice(colors, COLOR_NAMES[i], i);
            button.setTextColor(COLORS[i] == Color.YELLOW ? Color.DKGRAY : COLORS[i]);
            button.setChecked(COLORS[i] == color);
        }
        colors.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                settings.putInt(KEY_INVERT_COLOR, COLORS[checkedId - 1]);
            }
        });
        layout.addView(colors);

        addTitle(layout, "反显线宽");
        RadioGroup widths = new RadioGroup(getActivity());
        float width = settings.getFloat(KEY_INVERT_LINE_WIDTH, 5f);
        for (int i = 0; i < WIDTHS.length; i++) {
            addChoice(widths, WIDTH_NAMES[i], i).setChecked(WIDTHS[i] == width);
        }
        widths.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                settings.putFloat(KEY_INVERT_LINE_WIDTH, WIDTHS[checkedId - 1]);
            }
        });
        layout.addView(widths);
        return layout;
    }

    private void addTitle(LinearLayout layout, String text) {
        TextView title = new TextView(getActivity());
        title.setText(text);
        title.setTextSize(16);
        layout.addView(title);
    }

    private RadioButton addChoice(RadioGroup group, String text, int id) {
        RadioButton button = new RadioButton(getActivity());
        button.setId(id + 1);
        button.setText(text);
        group.addView(button);
        return button;
    }
}
