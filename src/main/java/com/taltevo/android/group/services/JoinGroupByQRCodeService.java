/*
 * Handles a request to join a group whose id and inviter id arrive as intent extras. startService
 * packs the ids into an implicit action intent, turns it into an explicit one and starts the
 * service. onHandleIntent reads the extras back into fields that the two request methods then use.
 * If the cached group already shows the user as an active member, the conversation screen opens at
 * once. Otherwise a join request is sent and, on success, the conversation opens and the group
 * details are fetched to refresh the cache. Each request blocks the handling thread on a future,
 * so the two run one after the other.
 */
package com.taltevo.android.group.services;

import android.content.Context;
import android.content.Intent;

import com.taltevo.android.R;
import com.taltevo.android.cache.GroupCacheSupport;
import com.taltevo.android.developer.ELog;
import com.taltevo.android.manager.ServiceConnectionManager;
import com.taltevo.android.manager.ToastManager;
import com.taltevo.android.message.conversation.ui.ConversationActivity;
import com.taltevo.android.rest.group.GetRequest;
import com.taltevo.android.rest.group.RequestToJoinGroupByQRCodeRequest;
import com.taltevo.android.services.IntentServiceBase;
import com.android.volley.toolbox.RequestFuture;
import com.taltevo.android.volley.vendor.impl.GsonRequest;
import com.taltevo.rest.StringRestResponse;
import com.taltevo.rest.group.GetGroupCommand;
import com.taltevo.rest.group.GetRestResponse;
import com.taltevo.rest.group.GroupDTO;
import com.taltevo.rest.group.GroupMemberStatus;
import com.taltevo.rest.group.RequestToJoinGroupCommand;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class JoinGroupByQRCodeService extends IntentServiceBase {

    public static final String KEY_GROUP_ID = "key_group_id";//群id
    public static final String KEY_INVITER_ID = "key_inviter_id";//邀请人id
    public static final String KEY_SHOW_PROGRESS = "key_show_progress";//是否展示进度

    /**
     * Each onHandleIntent call overwrites these fields from the incoming extras.
     * joinPrivateGroupByQRCode and getGroupInfo then read them, so they describe only the request
     * being handled.
     */
    private long mGroupId;
    private long mInviterId;
    private GroupDTO mGroup;
    private boolean mShowProgress;

    /**
     * Shorthand that starts the service with the progress flag set to false.
     */
    public static void startService(Context context, long groupId, long inviterId){
        startService(context, groupId, inviterId, false);
    }

    /**
     * 通过二维码加群服务
     * @param context
     * @param groupId   群id
     * @param inviterId 邀请人id
     * @param showProgress 是否展示进度对话框
     */
    public static void startService(Context context, long groupId, long inviterId, boolean showProgress){
        if(null == context){
            ELog.e("!!!", "null == context");
        }
        Intent intent = new Intent("com.taltevo.android.nsyg.localaction.join_group_by_qrcode");
        // Extras are stored under the KEY_ constants so onHandleIntent reads the same names.
        // Missing extras fall back to 0 and false there.
        intent.putExtra(KEY_GROUP_ID, groupId);
        intent.putExtra(KEY_INVITER_ID, inviterId);
        intent.putExtra(KEY_SHOW_PROGRESS, showProgress);
        context.startService(ServiceConnectionManager.createExplicitFromImplicitIntent(context, intent));
    }

    public JoinGroupByQRCodeService() {
        super(JoinGroupByQRCodeService.class.getName());
    }

    public JoinGroupByQRCodeService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        mGroupId = intent.getLongExtra(KEY_GROUP_ID, 0);
        mInviterId = intent.getLongExtra(KEY_INVITER_ID, 0);
        mShowProgress = intent.getBooleanExtra(KEY_SHOW_PROGRESS, false);

        // A group id of 0 is also the default for a missing extra. It is treated as invalid, so
        // the handler shows a toast and returns without sending a request.
        if(0 == mGroupId){
            ToastManager.showToastShort(getBaseContext(), R.string.toast_invalid_group);
            return;
        }

        mGroup = GroupCacheSupport.getByGroupId(getBaseContext(), mGroupId);
        // The boxed member status is compared by byte value with the ACTIVE code. A group missing
        // from the cache, or one with a null status, falls through to the join request.
        if(null != mGroup && null != mGroup.getMemberStatus() && GroupMemberStatus.ACTIVE.getCode() == mGroup.getMemberStatus().byteValue()){
            ConversationActivity.actionConversation(getBaseContext(), 2, mGroupId, Intent.FLAG_ACTIVITY_NEW_TASK);
            return;
        }
        joinPrivateGroupByQRCode();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /***************************************联网请求*********************************************/

    /**
     * 扫码加入群组
     */
    private void joinPrivateGroupByQRCode() {
        // The command carries the ids read in onHandleIntent. The inviter id is 0 when the extra
        // was not given.
        RequestToJoinGroupCommand cmd = new RequestToJoinGroupCommand();
        cmd.setGroupId(mGroupId);
        cmd.setInviterId(mInviterId);
        // The same RequestFuture serves as both the success and the error listener. get()
        // therefore either returns the parsed response or throws ExecutionException wrapping the
        // request error.
        RequestFuture<StringRestResponse> future = RequestFuture.newFuture();
        GsonRequest request = new GsonRequest(new RequestToJoinGroupByQRCodeRequest(this, cmd), future, future);
        executeRequest(request);

        try {
            // Blocks for up to 30 minutes. Only error code 200 counts as success. A null response,
            // another code or one of the caught exceptions falls through to the failure toast.
            StringRestResponse response = future.get(30, TimeUnit.MINUTES);
            if (null != response && response.getErrorCode().intValue() == 200) {
                ConversationActivity.actionConversation(getBaseContext(), 2, mGroupId, Intent.FLAG_ACTIVITY_NEW_TASK);
                // Runs after the conversation has been opened and blocks again. Its outcome does
                // not change the success path.
                getGroupInfo();
                return;
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }catch (TimeoutException e) {
            e.printStackTrace();
        }
        ToastManager.showToastShort(getBaseContext(), R.string.ng_join_fail);
    }

    /**
     * Fetches the group record by id and writes it into the group cache, where later
     * GroupCacheSupport.getByGroupId lookups can read it. Failures are only printed, and no toast
     * is shown.
     */
    private void getGroupInfo(){
        GetGroupCommand cmd = new GetGroupCommand();
        cmd.setGroupId(mGroupId);
        RequestFuture<GetRestResponse> future = RequestFuture.newFuture();
        GsonRequest request = new GsonRequest(new GetRequest(this, cmd), future, future);
        executeRequest(request);

        try {
            GetRestResponse response = future.get(30, TimeUnit.MINUTES);
            if (null != response && response.getErrorCode().intValue() == 200) {
                GroupCacheSupport.update(getBaseContext(), response.getResponse());
                return;
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }catch (TimeoutException e) {
            e.printStackTrace();
        }
    }
}
