/*
 * Lets the user pick a light theme, a dark theme or one that follows the system, and applies the
 * choice at once. onCreate sets the layout and toolbar, then creates the ViewModel, then calls
 * initViews. initViews reads the saved mode to preselect a radio button and only then attaches the
 * change listener. Tapping a whole row checks its radio button, and a real change in selection
 * reaches onThemeChecked. onThemeChecked saves the mode, sets the AppCompat night mode and the TUI
 * theme, and closes the page.
 */
package com.selsatec.chat.logic.more;

import android.app.UiModeManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.ViewModelProvider;

import com.selsatec.chat.R;
import com.selsatec.chat.viewmodel.SelectThemeViewModel;
import com.tencent.qcloud.tuicore.TUIThemeManager;

/**
 * 主题选择页面
 * 支持用户在浅色、深色或跟随系统之间切换应用主题
 * 主题设置会立即生效
 */
public class SelectThemeActivity extends InjectableBaseActivity {

    /** 主题选择视图模型 */
    private SelectThemeViewModel viewModel;

    /**
     * 初始化ViewModel
     * 用于处理主题模式的获取和保存
     */
    private void initViewModel() {
        // Must run before initViews, which reads the saved mode from this ViewModel.
        viewModel = new ViewModelProvider(this).get(SelectThemeViewModel.class);
    }

    /**
     * 处理浅色主题选项的点击事件
     * 当用户点击整个浅色主题布局时调用
     * 
     * @param radioGroup 主题选择单选组
     * @param view 被点击的布局
     */
    private static void onLightThemeClick(RadioGroup radioGroup, View view) {
        // The rows only check their button, and saving and applying happen in the group's change
        // listener. RadioGroup.check on the id that is already checked fires no change, so tapping
        // the current option leaves the page open.
        radioGroup.check(R.id.radio_theme_light);
    }

    /**
     * 处理深色主题选项的点击事件
     * 当用户点击整个深色主题布局时调用
     * 
     * @param radioGroup 主题选择单选组
     * @param view 被点击的布局
     */
    private static void onDarkThemeClick(RadioGroup radioGroup, View view) {
        radioGroup.check(R.id.radio_theme_dark);
    }

    /**
     * 处理跟随系统主题选项的点击事件
     * 当用户点击整个"跟随系统"布局时调用
     * 
     * @param radioGroup 主题选择单选组
     * @param view 被点击的布局
     */
    private static void onAutoThemeClick(RadioGroup radioGroup, View view) {
        radioGroup.check(R.id.radio_theme_auto);
    }

    /**
     * 处理主题选择变化的回调
     * 当用户选择不同的主题选项时调用，需要：
     * 1. 保存用户选择
     * 2. 应用主题变化
     * 3. 关闭选择页面
     * 
     * @param radioGroup 主题选择单选组
     * @param checkedId 当前选中的主题ID
     */
    private void onThemeChecked(RadioGroup radioGroup, int checkedId) {
        // The saved mode and the value given to TUIThemeManager differ for dark: the ViewModel
        // gets 1 while changeTheme gets 2. Light passes 0 to both.
        if (checkedId == R.id.radio_theme_light) {
            // 用户选择浅色主题
            viewModel.setThemeMode(getApplicationContext(), 0);
            // 强制使用浅色主题，不受系统设置影响
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            // 应用到聊天界面
            TUIThemeManager.getInstance().changeTheme(getApplicationContext(), 0);
        } else if (checkedId == R.id.radio_theme_dark) {
            // 用户选择深色主题
            viewModel.setThemeMode(getApplicationContext(), 1);
            // 强制使用深色主题，不受系统设置影响
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            // 应用到聊天界面
            TUIThemeManager.getInstance().changeTheme(getApplicationContext(), 2);
        } else {
            // 用户选择跟随系统主题
            viewModel.setThemeMode(getApplicationContext(), 2);
            // 获取当前系统日夜模式
            UiModeManager uiModeManager = (UiModeManager) getApplicationContext().getSystemService(Context.UI_MODE_SERVICE);
            // Following the system saves 2 and then mirrors the system's current night mode. Only
            // MODE_NIGHT_NO and MODE_NIGHT_YES are matched. For any other value, such as
            // MODE_NIGHT_AUTO, neither the AppCompat nor the TUI theme is changed here, but the
            // mode is still saved and the page still closes.
            int currentNightMode = uiModeManager.getNightMode();
            
            switch (currentNightMode) {
                case UiModeManager.MODE_NIGHT_NO:
                    // 系统为浅色模式
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    TUIThemeManager.getInstance().changeTheme(getApplicationContext(), 0);
                    break;
                case UiModeManager.MODE_NIGHT_YES:
                    // 系统为深色模式
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    TUIThemeManager.getInstance().changeTheme(getApplicationContext(), 2);
                    break;
            }
        }
        // 主题设置完成后关闭此页面
        finish();
    }

    /**
     * 初始化页面所有视图
     * 设置三个主题选项的点击事件和单选按钮状态
     */
    private void initViews() {
        // 浅色主题选项按钮
        LinearLayout lightThemeLayout = findViewById(R.id.layout_theme_light);
        // 深色主题选项按钮
        LinearLayout darkThemeLayout = findViewById(R.id.layout_theme_dark);
        // 跟随系统主题选项按钮
        LinearLayout autoThemeLayout = findViewById(R.id.layout_theme_auto);
        // 主题选择单选按钮组
        RadioGroup themeRadioGroup = findViewById(R.id.radio_group);
        
        // 设置各个主题选项的点击事件
        lightThemeLayout.setOnClickListener(v -> onLightThemeClick(themeRadioGroup, v));
        darkThemeLayout.setOnClickListener(v -> onDarkThemeClick(themeRadioGroup, v));
        autoThemeLayout.setOnClickListener(v -> onAutoThemeClick(themeRadioGroup, v));
        
        // 根据已保存的主题设置，初始化单选按钮的选中状态
        int currentThemeMode = viewModel.getThemeMode();
        int selectedRadioButton;
        // Any saved value other than 0 or 1 selects follow-system, matching the else branch in
        // onThemeChecked.
        if (currentThemeMode == 0) {
            // 当前是浅色主题
            selectedRadioButton = R.id.radio_theme_light;
        } else if (currentThemeMode == 1) {
            // 当前是深色主题
            selectedRadioButton = R.id.radio_theme_dark;
        } else {
            // 当前是跟随系统主题
            selectedRadioButton = R.id.radio_theme_auto;
        }
        // The button is checked before the listener is attached, so preselecting the saved option
        // does not call onThemeChecked, which would save again and close the page at once.
        themeRadioGroup.check(selectedRadioButton);
        
        // 监听用户的主题选择变化
        themeRadioGroup.setOnCheckedChangeListener((group, checkedId) -> onThemeChecked(group, checkedId));
    }

    /**
     * 页面创建时的初始化方法
     * 加载布局、设置标题栏、初始化ViewModel和各个视图
     * 
     * @param savedInstanceState 之前保存的实例状态
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置页面布局
        setContentView(R.layout.activity_select_theme);
        
        // 设置状态栏颜色
        getWindow().setStatusBarColor(getColor(R.color.my_address_top_bg_color));
        
        // 获取标题栏
        toolbar();
        // 设置标题栏背景色
        toolbar().setBackgroundResource(R.color.my_address_top_bg_color);
        // 设置页面标题
        setTitle(getString(R.string.title_select_theme));
        
        // 初始化ViewModel
        initViewModel();
        // 初始化页面的所有视图组件
        initViews();
    }
}
