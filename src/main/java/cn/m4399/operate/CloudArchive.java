package cn.m4399.operate;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.service.archive.ApiCloudArchive;

import java.util.List;

/**
 * An agent class is a proxy of game archives, it is generally used to solve the problem of cloud
 * storage of game archives and data.
 */
public class CloudArchive {
    /**
     * One static API object is shared by every CloudArchive instance, so init state is global, not
     * per user.
     */
    private static final ApiCloudArchive apiArchive = new ApiCloudArchive();
    /**
     * Replaced on every user change; null while nobody is logged in.
     */
    private static CloudArchive instance;
    /**
     * A snapshot of the user at construction time; a later account switch does not update an
     * existing agent.
     */
    private final TripleString userInfo;

    private CloudArchive() {
        // Assumes getUser returns a user; constructing this while logged out dereferences whatever
        // getUser yields.
        UserModel loggedUser = SdkProvider.getInstance().getUser();
        userInfo = new TripleString(loggedUser.uid, loggedUser.state,
                loggedUser.level);
    }

    /**
     * @return null if a user has logged out.
     */
    @Nullable
    private static CloudArchive newIfLoggedIn() {
        // Guards the constructor so a logout yields a null agent rather than one built from a
        // missing user.
        return SdkProvider.getInstance().isUserValid() ? new CloudArchive() : null;
    }

    /**
     * Check whether the cloud storage is initialized or not, generally used when obtaining the
     * instance of CloudArchive.
     *
     * @return true if the cloud storage is initialized, otherwise false.
     * @see #getCloudArchive()
     */
    public static boolean isInited() {
        return apiArchive.isInited();
    }

    /**
     * Initialize the cloud storage. {@code InitListener} is used to notify the initialization
     * result.
     *
     * @param version      Version of the cloud storage.
     * @param initListener The listener for cloud storage's initialization result.
     * @see #getCloudArchive()
     */
    public static void init(@NonNull String version, @Nullable final InitListener initListener) {
        // The same listener serves as both the success and the failure callback, so one
        // InitListener receives both outcomes.
        apiArchive.init(version, initListener,
                initListener, new ApiCloudArchive.OnUserChangedListener() {
                    @Override
                    public void onUserChanged() {
                        // Keep the last archive agent to pass it to
                        // {@link InitListener#onUserChanged}.
                        CloudArchive prevArchive = instance;
                        // The previous instance is read before this reassignment so both old and
                        // new agents can be reported.
                        instance = newIfLoggedIn();
                        // The field is updated even when no listener was given, so getCloudArchive
                        // stays in step with the login state.
                        if (initListener != null) {
                            initListener.onUserChanged(prevArchive, instance);
                        }
                    }
                });
    }

    /**
     * Query the CloudArchive Agent of the current user.
     *
     * @return The cached archive agent, or a new one for the current user if none is cached.
     * @see #init
     */
    @NonNull
    public static CloudArchive getCloudArchive() {
        // Reads the field once into a local, so a concurrent user change cannot make this return
        // null.
        CloudArchive archive = instance;
        if (archive == null) {
            // A freshly built agent is not stored in the field, so every call before init's
            // user-change callback builds a new one.
            archive = new CloudArchive();
        }
        return archive;
    }

    /**
     * Get the list of archive information provided for current user
     * @param listener The listener for the result and data of the list.
     */
    public void list(@Nullable ListListener listener) {
        // The listener is passed twice, once as the success callback and once as the failure
        // callback.
        apiArchive.listArchives(userInfo, listener, listener);
    }

    /**
     * Save (update) an archive to the user's cloud.
     * @param archive The archive to save.
     * @param listener The listener for the result.
     */
    public void save(@NonNull Archive archive, @Nullable SaveListener listener) {
        // Uses the user snapshot taken when this agent was built, not the currently logged-in
        // user.
        apiArchive.saveArchive(userInfo, archive, listener, listener);
    }

    /**
     * Get an archive from cloud by its index.
     * @param archiveIndex The index of the archive.
     * @param listener The listener for the result and data of the archive.
     */
    public void get(int archiveIndex, @Nullable GetListener listener) {
        // The index is passed through unchecked; range handling is left to ApiCloudArchive.
        apiArchive.getArchive(userInfo, archiveIndex, listener,
                listener);
    }

    /**
     * Interface definition for a callback to be invoked when cloud archive initialized.
     *
     * @see CloudArchive
     */
    public interface InitListener
            extends ApiCloudArchive.OnSuccessNoDataListener, ApiCloudArchive.OnFailureListener {
        /**
         * Called when the initialization finishes successfully.
         */
        void onSuccess();

        /**
         * Called when the initialization fails due to the reason {@code msg}.
         *
         * @param code The error code for this failure.
         * @param msg  The error message for this failure.
         */
        void onFailure(int code, @NonNull String msg);

        /**
         * Called when user switchover happened. The {@code currentUser} is null if no user is
         * logged in.
         *
         * @param previousUser The archive agent of the previous user, may be null.
         * @param currentUser  The archive agent of the current user, null if no user is logged
         *                     in.
         */
        void onUserChanged(@Nullable CloudArchive previousUser,
                           @Nullable CloudArchive currentUser);
    }

    /**
     * Interface definition for a callback to be invoked when the result of an archive update is
     * come.
     *
     * @see #save(Archive, SaveListener)
     */
    public interface SaveListener
            extends ApiCloudArchive.OnSuccessNoDataListener, ApiCloudArchive.OnFailureListener {
        /**
         * Called when the archive is saved successfully.
         */
        void onSuccess();

        /**
         * Called when this archive update fails due to {@code msg}.
         *
         * @param code The error code for this failure.
         * @param msg  The error message for this failure.
         */
        void onFailure(int code, @NonNull String msg);
    }

    /**
     * Interface definition for a callback to be invoked when the result of getting an archive is
     * come.
     *
     * @see #get
     */
    public interface GetListener
            extends ApiCloudArchive.OnSuccessHaveDataListener<Archive>,
            ApiCloudArchive.OnFailureListener {
        /**
         * Called when this get-archive is successful with the archive {@code dataValue}.
         *
         * @param dataValue Data of this current archive.
         */
        void onSuccess(@NonNull Archive dataValue);

        /**
         * Called when this get-archive operation  fails, due to the given {@code msg}.
         *
         * @param code The error code for this failure.
         * @param msg  The error message for this failure.
         */
        void onFailure(int code, @NonNull String msg);
    }

    /**
     * Interface definition for a callback to be invoked when the list of archive information is
     * come.
     */
    public interface ListListener
            extends ApiCloudArchive.OnSuccessHaveDataListener<List<Archive>>,
            ApiCloudArchive.OnFailureListener {
        /**
         * Called when the query on archive list is successful, with the list {@code listValue}.
         *
         * @param listValue Data of the archive list.
         */
        void onSuccess(@NonNull List<Archive> listValue);

        /**
         * Called when this query operation fails, due to the given {@code msg}.
         *
         * @param code The error code for this failure.
         * @param msg  The error message for this failure.
         */
        void onFailure(int code, @NonNull String msg);
    }
}
