package app.styleable;

import com.meizu.flyme.toolbox.R;

/**
 * The attribute arrays the custom views read, by the index order res/values/attrs.xml gives them.
 */
public class StyleableIds {
    public static final int[] controlPanelAnimLayout = R.styleable.ControlPanelAnimLayout;
    public static final int[] toggleImageButton = R.styleable.ToggleImageButton;
    public static final int[] ROUND_PROGRESS_BAR = R.styleable.RoundProgressBar;
    public static final int[] RULER_VIEW = R.styleable.RulerView;
    public static final int[] ANGLE_RULER_VIEW = R.styleable.AngleRulerView;
    public static final int[] ICON_BUTTON = R.styleable.IconButton;
    public static final int[] levelScroll = R.styleable.LevelScroll;
}
