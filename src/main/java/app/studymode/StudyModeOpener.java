/*
 * Sends the request through the shared data source with a new StudyModeCallback bound to the given
 * activity; that callback does all result handling, so each call is one request.
 */
package app.studymode;

import androidx.fragment.app.FragmentActivity;

import com.torrator.qingyan.network.datasource.OnlineStudyModeDataSource;

/**
 * 调用 {@code OnlineStudyModeDataSource#openStudyMode}，成功后 toast「未成年人模式已开启」
 * 并通过 {@link StudyModeCallback} 跳首页。
 */
public final class StudyModeOpener {

    public static final StudyModeOpener instance = new StudyModeOpener();

    /** 开启未成年人模式。 */
    public final void open(FragmentActivity activity) {
        OnlineStudyModeDataSource dataSource = OnlineStudyModeDataSource.INSTANCE;
        dataSource.openStudyMode(new StudyModeCallback(activity));
    }
}
