package com.sydenix.ubreath.patient.util;

/**
 * Event keys grouped by screen, as marked by the Chinese block comments above each group. Each
 * constant is just its string, so the value, not the constant name, identifies an event: renaming
 * a constant is harmless, while editing a value turns it into a different key. Some values do not
 * follow their names. DESENSE_INFO_CLICK_SHARE holds "desense_infor_click_share" and
 * MINE_CLICK_DESENSE_INFO holds "mine_click_desensitization_infor", so search by value when
 * tracing an event. Every value here is distinct; keep it that way, since two constants sharing
 * one string could not be told apart. These are compile-time constants, so Java copies their
 * values into the calling classes, and a changed value reaches a caller only after that caller is
 * recompiled.
 */
public class UMengConstant
{
    /*
     * 语音 并 发语音
     */
    /**发送哮喘语音 点击  上传哮喘信息*/
    public static final String ASK_CLICK_SCAN = "ask_click_scan";
    /**发送哮喘语音 点击  发送续方语音咨询（或咨询我的医生团队）*/
    public static final String ASK_CLICK_MYDOCTOR = "ask_click_mydoctor";
    /**发送哮喘语音 点击  发送续方语音咨询（或咨询哮喘团队）*/
    public static final String ASK_CLICK_GROUP = "ask_click_group";
    /** 发送哮喘语音 点击发送 */
    public static final String ASK_DOCTOR_CLICK_SENT = "ask_doctor_click_sent";
    /** 发送哮喘语音 点击 按住说话*/
    public static final String ASK_DOCTOR_CLICK_TALK = "ask_doctor_click_talk";
    /** 发送续方语音 点击发送 */
    public static final String ASK_GROUP_CLICK_SENT = "ask_group_click_sent";
    /** 发送续方语音 点击 按住说话*/
    public static final String ASK_GROUP_CLICK_TALK = "ask_group_click_talk";
    /*
     * 药品提醒
     */
    /**药品提醒 - 点击 添加药品提醒*/
    public static final String REMINDER_CLICK_ADD = "reminder_click_add";
    /** 药品提醒 - 点击 保存药品提醒*/
    public static final String REMINDER_CLICK_SAVE = "reminder_click_save";

    /** 药品提醒 - 查看药品提醒 点击 修改药品提醒*/
    public static final String VIEW_REMINDER_CLICK_UPDATE = "view_reminder_click_update";
    /*
     * 用药信息
     */
    /** 用药信息 点击 添加用药*/
    public static final String MEDICINE_CLICK_ADD = "medicine_click_add";
    /** 用药信息 点击 保存信息*/
    public static final String MEDICINE_CLICK_SAVE = "medicine_click_save";
    /** 用药信息 查看用药信息 点击 修改用药*/
    public static final String VIEW_MEDICINE_CLICK_UPDATE = "view_medicine_click_update";

    /*
     * 脱敏提醒
     */
    /** 脱敏提醒 点击 添加脱敏*/
    public static final String DESENSE_CLICK_ADD = "desense_click_add";
    /** 脱敏提醒 点击 查看问答*/
    public static final String DESENSE_CLICK_ASK = "desense_click_ask";
    /** 脱敏提醒 点击 保存信息*/
    public static final String ADD_DESENSE_CLICK_SAVE = "add_desense_click_save";
    /** 脱敏提醒 查看脱敏信息 点击 修改脱敏信息*/
    public static final String VIEW_DESENSE_CLICK_UPDATE = "view_desense_click_update";
    /*
     *脱敏信息
     */
    /** 脱敏信息 点击 分享*/
    public static final String DESENSE_INFO_CLICK_SHARE = "desense_infor_click_share";
    /*
     * 哮喘信息
     */
    /** 哮喘信息 点击 分享*/
    public static final String ASTHMA_INFO_CLICK_SHARE = "asthma_infor_click_share";
    /*
     * 流速峰值
     */
    /**流速峰值 点击 保存*/
    public static final String PEF_CLICK_SAVE = "pef_click_save";
    /**流速峰值 点击 评价*/
    public static final String PEF_CLICK_REVIEW = "pef_click_review";
    /*
     * 主界面
     */
    /** 主界面 点击 药品提醒*/
    public static final String HOME_CLICK_MEDICAL_REMINDER = "home_click_medical_reminder";
    /** 主界面 点击用药信息*/
    public static final String HOME_CLICK_MEDICINE = "home_click_medicine";
    /** 主界面 点击脱敏提醒*/
    public static final String HOME_CLICK_DESENSITIZATION = "home_click_desensitization";
    /** 主界面 点击流速峰值*/
    public static final String HOME_CLICK_PEF = "home_click_pef";
    /** 主界面 点击哮喘文库*/
    public static final String HOME_CLICK_ASTHMA = "home_click_asthma";
    /** 主界面 点击哮喘评估*/
    public static final String HOME_CLICK_QUESTIONNAIRE = "home_click_questionnaire";
    /** 主界面 点击脱敏文库*/
    public static final String HOME_CLICK_DESENSITIZATION_LIST = "home_click_desensitization_list";
    /*
     * 文章信息内界面
     */
    /** 文章信息内界面  点击 分享*/
    public static final String ESSAY_CLICK_SHARE = "essay_click_share";
    /**文章信息内界面  点击 收藏*/
    public static final String ESSAY_CLICK_COLLECTION = "essay_click_collection";
    /*
     * 个人中心
     */
    /**个人中心 点击 我的用药*/
    public static final String MINE_CLICK_MEDICATION = "mine_click_medication";
    /** 个人中心 点击 我的流速峰值*/
    public static final String MINE_CLICK_PEF = "mine_click_pef";
    /** 个人中心 点击 我的哮喘评估*/
    public static final String MINE_CLICK_QUESTIONNAIRE = "mine_click_questionnaire";
    /** 个人中心 点击 健康档案*/
    public static final String MINE_CLICK_PHR = "mine_click_phr";
    /**  个人中心 点击 我的收藏*/
    public static final String MINE_CLICK_COLLECTION = "mine_click_collection";
    /** 个人中心 点击 我的脱敏*/
    public static final String MINE_CLICK_DESENSITIZATION = "mine_click_desensitization";
    /**个人中心 点击 设置*/
    public static final String MINE_CLICK_SETTING = "mine_click_setting";
    /**个人中心 点击 更多客服*/
    public static final String MINE_CLICK_MORE = "mine_click_more";
    /** 个人中心 点击 联系我们*/
    public static final String MINE_CLICK_CONTACT_US = "mine_click_contact_us";
    /** 个人中心 点击 脱敏信息*/
    public static final String MINE_CLICK_DESENSE_INFO = "mine_click_desensitization_infor";
    /** 个人中心 点击 哮喘信息介绍*/
    public static final String MINE_CLICK_ASTHMA_INTRODUCTION = "mine_click_asthma_introduction";
    /** 个人中心 点击 哮喘评估*/
    public static final String MINE_CLICK_ASTHMA_ASSESSMENT = "mine_click_asthma_assessment";

}
