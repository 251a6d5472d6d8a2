/*
 * Runs the real AirApplication against a stub server that is started once per JVM and kept in a
 * static field. onCreate must set AirApplication.URL, clear the managers' static singletons and
 * swap ImageViewLoader's upload manager before super.onCreate(). That way everything the app
 * builds at start sees the stub server and none of the state left by the previous test.
 */
package com.sydenix.ubreath.patient;

import com.qiniu.android.common.FixedZone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;
import com.sydenix.ubreath.patient.util.ImageViewLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import stubserver.AppServer;

/**
 * The real AirApplication, pointed at the replacement server before it starts. The app's managers
 * are process-wide singletons, so each new application (one per test) gets fresh ones.
 */
public class TestApp extends AirApplication {
    static AppServer server;

    /**
     * The method is synchronized and lazy, so repeated or concurrent calls share one server;
     * nothing in this class ever stops it.
     */
    static synchronized AppServer server() {
        if (server == null) {
            server = AppServer.start();
        }
        return server;
    }

    @Override
    public void onCreate() {
        AirApplication.URL = server().url();
        resetSingletons();
        try {
            Field f = ImageViewLoader.class.getDeclaredField("uploadManager");
            f.setAccessible(true);
            // The static uploadManager is replaced by reflection with one whose fixed zone holds
            // only the stub server's upload host, with HTTPS off, so uploads reach the stub
            // server.
            f.set(null, new UploadManager(new Configuration.Builder()
                    .zone(new FixedZone(new String[]{server().uploadHost()})).useHttps(false).build()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    private static void resetSingletons() {
        String[] managers = {"ACTManager", "AlertManager", "ArticleInfoManager", "CarouselInfoManager", "CommonManager",
                "DesensitizationInfoManager", "DiagnosedRecordInfoManager", "DoctorInfoManager", "EaseUserManager",
                "GroupInfoManager", "GroupNoticeInfoManager", "HealthRecordInfoManager", "HttpClientManager",
                "MedicineRecordInfoManager", "PEFInfoManager", "QuestionnaireInfoManager", "RemindInfoManager",
                "RemindMessageInfoManager", "ShareManager", "SystemMessageInfoManager", "UserDatabaseManager",
                "UserDetailsManager", "ClientManager"};
        try {
            for (String name : managers) {
                // Every listed class must declare a static mManager field; otherwise the loop
                // stops with IllegalStateException and the names after it keep their old managers.
                Class<?> c = Class.forName("com.sydenix.ubreath.patient.core." + name);
                Field f = c.getDeclaredField("mManager");
                f.setAccessible(true);
                Object fresh = null;
                // Only ClientManager gets a new instance from its no-argument constructor, private
                // or not; the rest are set to null.
                if (name.equals("ClientManager")) {
                    Constructor<?> k = c.getDeclaredConstructor();
                    k.setAccessible(true);
                    fresh = k.newInstance();
                }
                f.set(null, fresh);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // EMChatManager is a static singleton, so without this logout the logged-in user and the
        // conversations would carry over from the previous test.
        com.easemob.chat.EMChatManager.getInstance().logout();
        // other process-wide state a new process starts without
        com.sydenix.ubreath.patient.core.HealthRecordInfoManager.mHealthRecordInfo =
                new com.sydenix.ubreath.patient.core.data.HealthRecordInfo(null);
        // Both static timestamps go back to 0, as in a new process, so a time stored by an earlier
        // test in the same JVM cannot affect this one.
        org.robolectric.util.ReflectionHelpers.setStaticField(DoctorFragment.class, "mLastRefreshTime", 0L);
        org.robolectric.util.ReflectionHelpers.setStaticField(com.sydenix.ubreath.patient.util.StateCode.class, "lastNullStateTime", 0L);
    }
}
