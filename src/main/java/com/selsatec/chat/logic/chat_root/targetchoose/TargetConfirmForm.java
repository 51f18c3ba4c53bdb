/*
 * Builds and shows a confirmation dialog as soon as it is constructed, for sending a message to
 * one chosen target. The dialog shows the target's avatar, name and ID, a preview of the content
 * with face spans, and an input box for an extra note. Subclasses supply the avatar loading and
 * what Send and Cancel do. Send passes the typed text to sendText and then calls clearInput, and
 * Cancel goes to onCancelled. The dialog cannot be closed by touching outside it.
 */
package com.selsatec.chat.logic.chat_root.targetchoose;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.face.FaceSpanUtils;
import com.selvanor.chat.http.logic.dto.GroupEntity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Observable;
import java.util.Observer;

/**
 * 选中对象后的弹出界面。
 */
public abstract class TargetConfirmForm
{
	private void onSendClicked(EditText toSayEdit, DialogInterface dialog, int which)
	{
		// The text is read when the button is clicked, so it holds whatever the user typed. It may
		// be empty and is passed on unchanged.
		String say = toSayEdit.getText().toString();
		sendText(say);
		clearInput(toSayEdit);
	}

	private void onCancelClicked(EditText toSayEdit, DialogInterface dialog, int which)
	{
		onCancelled(toSayEdit);
	}

	/**
	 * This default observer ignores every update, and none of the given parameters is used;
	 * subclasses override it to react.
	 */
	protected Observer createObserver(final Activity context, final int execQueue, final String groupId
			, final String friendId, final String from)
	{
		return (o, arg) -> ignoreUpdate(o, arg);
	}

	private static void ignoreUpdate(Observable o, Object arg)
	{
	    
	}

	/**
	 * @param mainGroupContext
	 *            所在的Activity
	 * @param title
	 *            对话框标题，为null时不设置
	 * @param targetName
	 *            发送目标昵称
	 * @param targetUid
	 *            发送目标uid，世界频道时显示为无ID
	 * @param msgContent
	 *            要转发的聊天内容
	 */
	public TargetConfirmForm(final Activity mainGroupContext, final String title, final String targetName, final String targetUid
			, final String msgContent)
	{
		final LayoutInflater inflater = mainGroupContext.getLayoutInflater();
		// With a non-null root the inflated layout is added to that container and the container is
		// returned. When the Activity has no such view, root is null and the layout's own top view
		// is returned.
		final View toLayout = inflater.inflate(R.layout.target_choose_confirm_form
				, (ViewGroup) mainGroupContext.findViewById(R.id.target_choose_confirm_form_LL));

		TextView titleView = (TextView) toLayout.findViewById(R.id.target_choose_confirm_form_titleView);
		
		CircleImageView toImageView = (CircleImageView) toLayout.findViewById(R.id.target_choose_confirm_form_toImageView);
		TextView toNameView = (TextView) toLayout.findViewById(R.id.target_choose_confirm_form_toNameView);
		TextView toIdView = (TextView) toLayout.findViewById(R.id.target_choose_confirm_form_toIdView);
		// 内容显示
		TextView contentDescView = (TextView) toLayout.findViewById(R.id.target_choose_confirm_form_contentDescView);
		
		EditText toSayEdit = (EditText) toLayout.findViewById(R.id.target_choose_confirm_form_toSayEdit);

		// A null title leaves the title view with whatever text the layout gives it.
		if (title != null)
		{
			titleView.setText(title);
		}

		// 显示目标头像
		loadAvatar(toImageView);

		// 显示目标姓名
		toNameView.setText(targetName);

		// 显示目标id
		toIdView.setText("ID: " + (GroupEntity.isWorldChat(targetUid) ? "世界频道无ID" : targetUid));
		// 显示内容描述
		contentDescView.setText(FaceSpanUtils.buildFaceSpannable(mainGroupContext
				, msgContent, 50, 50
				, 0));

		// 建立对话框
		new AlertDialogs.AlertDialogBuilder(mainGroupContext).setTitle(null).setView(toLayout)
				.setPositiveButton(mainGroupContext.getResources().getString(R.string.sns_friend_info_form_info_say_hi_send)
					, (dialog, which) -> onSendClicked(toSayEdit, dialog, which))
				.setNegativeButton(mainGroupContext.getResources().getString(R.string.general_cancel)
					, (dialog, which) -> onCancelClicked(toSayEdit, dialog, which)).show()
				.setCanceledOnTouchOutside(false);
	}

	/**
	 * 加载目标头像。
	 */
	protected abstract void loadAvatar(final CircleImageView toImageView);

	protected abstract void clearInput(EditText toSayEdit);

	protected abstract void onCancelled(EditText toSayEdit);

	protected abstract void sendText(String say);
}
