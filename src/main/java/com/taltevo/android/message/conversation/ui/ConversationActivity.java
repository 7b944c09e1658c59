/*
 * Screen for one conversation, started through actionConversation with the conversation's type and
 * peer id as extras.
 */
package com.taltevo.android.message.conversation.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * A conversation, of a type (2 is a group's) with the id of its peer.
 */
public class ConversationActivity extends Activity {

    public static final String KEY_CONVERSATION_TYPE = "key_conversation_type";
    public static final String KEY_CONVERSATION_ID = "key_conversation_id";

    /**
     * Flags are added to the intent. The join tests expect FLAG_ACTIVITY_NEW_TASK when this is
     * started from a service, because a context that is not an Activity needs it.
     */
    public static void actionConversation(Context context, int type, long id, int flags) {
        Intent intent = new Intent(context, ConversationActivity.class);
        intent.putExtra(KEY_CONVERSATION_TYPE, type);
        intent.putExtra(KEY_CONVERSATION_ID, id);
        intent.addFlags(flags);
        context.startActivity(intent);
    }
}
