package app.res;

import com.lantavia.evrovio.R;

/**
 * View ids of the scam alert card layout.
 */
public final class ViewIds {
    public static int scamTypeIcon = R.id.scam_type_icon;
    public static int title = R.id.title;
    public static int appName = R.id.app_name;
    public static int sourceAppIcon = R.id.source_app_icon;
    public static int sourceAppName = R.id.source_app_name;
    public static int link = R.id.link;
    public static int adviceSectionLabel = R.id.advice_section_label;
    public static int firstAdvice = R.id.first_advice;
    public static int firstAdviceInfoIcon = R.id.first_advice_info_icon;
    public static int secondAdvice = R.id.second_advice;
    public static int secondAdviceInfoIcon = R.id.second_advice_info_icon;
    public static int thirdAdvice = R.id.third_advice;
    public static int thirdAdviceInfoIcon = R.id.third_advice_info_icon;
    public static int fourthAdvice = R.id.fourth_advice;
    public static int fourthAdviceInfoIcon = R.id.fourth_advice_info_icon;
    public static int positiveButton = R.id.positive_button;
    public static int negativeButton = R.id.negative_button;
}
