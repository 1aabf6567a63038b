/*
 * Shows one post together with its comments. The post fills a list header inflated from the feed
 * row layout, and its comments fill the list through an inner adapter. The post arrives either as
 * an "item" extra or as MessageId and UserId extras, and reqeustDetail then fetches it from the
 * server and replaces msg. Like, comment and delete (own posts only) each post a request, then
 * patch msg and the header on success. Leaving by back returns msg as the result, and a successful
 * delete returns it with a "remove" flag.
 */
package com.velmerio.sport.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velmerio.sport.Model.User;
import com.velmerio.sport.MyApp;
import com.velmerio.sport.R;
import com.velmerio.sport.fragment.BBSFragment;
import com.velmerio.sport.util.BaseHttpClient;
import com.velmerio.sport.util.Util;
import com.velmerio.sport.view.CustomImageView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends MyBasicActivity implements View.OnClickListener,
		AbsListView.OnScrollListener {
	/**
	 * rightBtn is the delete button, shown only when the post's author is the logged-in user.
	 */
	View backBtn, commentBtn,  rightBtn;
	/**
	 * Replaced by the intent's item or by the server reply. The header and the adapter both read
	 * from it.
	 */
	BBSFragment.Message msg = new BBSFragment.Message();
	/**
	 * Ids of the post and its author. Either one being 0 stops reqeustDetail.
	 */
	int MessageId = 0;
	int UserId = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);

		backBtn = findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);

		commentBtn = findViewById(R.id.commentBtn);
		commentBtn.setOnClickListener(this);
		editView = (EditText) findViewById(R.id.editView);

		// Must run before setheader, which writes into the header views created here.
		findView();
		Intent i = getIntent();
		// A full Message fills the header at once. Bare ids only set the ids and wait for
		// reqeustDetail.
		if (i.hasExtra("item")) {
			msg = (BBSFragment.Message) i.getSerializableExtra("item");
			MessageId = msg.MessageId;
			UserId = msg.UserId;
			setheader();
		} else if (i.hasExtra("MessageId") && i.hasExtra("UserId")) {
			MessageId = i.getIntExtra("MessageId", 0);
			UserId = i.getIntExtra("UserId", 0);
		} else {
			// finish() does not return from onCreate. The rest still runs with both ids at 0, so
			// reqeustDetail then sends nothing.
			finish();
		}

		rightBtn = findViewById(R.id.rightBtn);
		if (UserId == User.instanse().getMyUserId()) {
			rightBtn.setVisibility(View.VISIBLE);
			rightBtn.setOnClickListener(this);
		} else {
			rightBtn.setVisibility(View.GONE);
		}

		mListView = (ListView) findViewById(R.id.mListView);
		mListView.setOnScrollListener(this);
		// The header is not selectable, so it gets no list item clicks. It is added before
		// setAdapter, which older platform versions require.
		mListView.addHeaderView(header, null, false);
		mListView.setAdapter(adapter);
		reqeustDetail();
	}
	/**
	 * Sends nothing if either id is 0. The request carries the viewer's id, not the author's.
	 */
	void reqeustDetail(){
		Log.e("mrowan", "MessageId="+MessageId+",UserId="+UserId);
		if(MessageId==0||UserId==0)
			return;
		JSONObject o = new JSONObject();
		try {
			o.put("MessageId", MessageId);
			o.put("UserId", User.instanse().getMyUserId());
		} catch (JSONException e) {
		}
		BaseHttpClient.post("Message/ContentListByMessageId", o,
				new BaseHttpClient.CustomJsonResponseHander() {
					@Override
					public void onReturnSuccess(JSONObject returnData) {
						// The reply replaces msg entirely, so the ids are restored from the known
						// values instead of being taken from the reply.
						msg = new BBSFragment.Message(returnData);
						msg.MessageId = MessageId;
						msg.UserId = UserId;
						setheader();
						adapter.notifyDataSetChanged();
					}
				});
	}
	ListView mListView;
	View header;
	TextView name, time, content, commentCount;
	View comment;
	View imageViews, threeImgs, oneImgs;
	ImageView image_0, image_1, image_2, image;
	RoundedImageView avator;
	View favourActionView, commentActionView;
	View favour_comment_view;
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		if (intent.hasExtra("item")) {
			msg = (BBSFragment.Message) intent.getSerializableExtra("item");
			MessageId = msg.MessageId;
			UserId = msg.UserId;
			setheader();
		} else if (intent.hasExtra("MessageId") && intent.hasExtra("UserId")) {
			MessageId = intent.getIntExtra("MessageId", 0);
			UserId = intent.getIntExtra("UserId", 0);
		} else {
			finish();
		}
		// Recomputed because the new post may have a different author.
		rightBtn.setVisibility(UserId == User.instanse().getMyUserId() ? View.VISIBLE : View.GONE);
		rightBtn.setOnClickListener(this);
		reqeustDetail();
	}
	void findView() {
		header = getLayoutInflater().inflate(R.layout.adapter_bbs, null, false);
		name = (TextView) header.findViewById(R.id.name);
		time = (TextView) header.findViewById(R.id.time);
		content = (TextView) header.findViewById(R.id.content);
		commentCount = (TextView) header.findViewById(R.id.commentCount);
		comment = header.findViewById(R.id.comment); 
		imageViews = header.findViewById(R.id.imageViews);
		threeImgs = header.findViewById(R.id.threeImgs); 
		oneImgs = header.findViewById(R.id.oneImgs);
		avator = (RoundedImageView) header.findViewById(R.id.avator);
		image_0 = (ImageView) header.findViewById(R.id.image_0);
		image_1 = (ImageView) header.findViewById(R.id.image_1);
		image_2 = (ImageView) header.findViewById(R.id.image_2);
		image = (ImageView) header.findViewById(R.id.image);
		favourActionView = header.findViewById(R.id.favourActionView);
		commentActionView = header.findViewById(R.id.commentActionView);
		favour_comment_view = header.findViewById(R.id.favour_comment_view);
	}
	/**
	 * Does nothing if msg is null. Image layout: with 0 images the block is hidden, 1 uses the
	 * single large view, 2 fills two slots of the row and hides the third, and 3 or more show only
	 * the first three (for example, 5 images show Imgs 0 to 2).
	 */
	void setheader() {
		if (msg == null) {
			return;
		}
		name.setText(msg.UserName);
		// The author id in the tag is read by onClick to open the profile.
		name.setTag(UserId);
		name.setOnClickListener(this);
		if (!TextUtils.isEmpty(msg.Content)) {
			content.setVisibility(View.VISIBLE);
			content.setText(msg.Content);
		} else
			content.setVisibility(View.GONE);
		// Comment count followed by like count, for example 3 and 7 give "3评论  7赞".
		commentCount.setText(msg.CommentCount + "评论  " + msg.Support + "赞");
		time.setText(Util.lastTime(msg.CreateTime));
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.displayImage(msg.UserAvatar_small, avator, MyApp.options);
		avator.setTag(UserId);
		avator.setOnClickListener(this);

		if (msg.Imgs.size() == 0)
			imageViews.setVisibility(View.GONE);
		else {
			imageViews.setVisibility(View.VISIBLE);
			if (msg.Imgs.size() == 1) {
				threeImgs.setVisibility(View.GONE);
				oneImgs.setVisibility(View.VISIBLE);
				imageLoader.displayImage(msg.Imgs.get(0).Img_small, image,
						MyApp.options);
				// The view shows the small image. The tag keeps the full-size URL that onClick
				// opens.
				image.setTag(msg.Imgs.get(0).Img);
				image.setOnClickListener(this);
				
			} else {
				oneImgs.setVisibility(View.GONE);
				threeImgs.setVisibility(View.VISIBLE);
					imageLoader.displayImage(msg.Imgs.get(0).Img_small, image_0,
							MyApp.options);
					image_0.setTag(msg.Imgs.get(0).Img);
					image_0.setOnClickListener(this);
				imageLoader.displayImage(msg.Imgs.get(1).Img_small, image_1,
						MyApp.options);
				image_1.setTag(msg.Imgs.get(1).Img);
				image_1.setOnClickListener(this);
				if (msg.Imgs.size() == 2)
					image_2.setVisibility(View.GONE);
				else {
					image_2.setVisibility(View.VISIBLE);
					imageLoader.displayImage(msg.Imgs.get(2).Img_small, image_2,
							MyApp.options);
					image_2.setTag(msg.Imgs.get(2).Img);
					image_2.setOnClickListener(this);
				}
			}
		}
		comment.setOnClickListener(this);
		if (msg.IsSupport) {
			favourActionView.setSelected(true);
		} else {
			favourActionView.setSelected(false);
		}
		favourActionView.setOnClickListener(this);
		commentActionView.setOnClickListener(this);
	}
	EditText editView;
	BaseAdapter adapter = new BaseAdapter() {
		// Caches a row's subviews in the row's tag so recycled rows skip findViewById.
		class ViewHolder {
			public TextView nickname;
			public TextView content;
			public TextView time;
			public RoundedImageView avator;
		}

		@Override
		public int getCount() {
			return msg.Comments.size();
		}

		@Override
		public Object getItem(int position) {
			return msg.Comments.get(position);
		}

		@Override
		public long getItemId(int position) {
			// No stable ids are used.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.adapter_comment, parent, false);
				holder = new ViewHolder();
				holder.nickname = (TextView) convertView
						.findViewById(R.id.nickname);
				holder.content = (TextView) convertView
						.findViewById(R.id.content);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.avator = (RoundedImageView) convertView
						.findViewById(R.id.avator);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Comment item = msg.Comments.get(position);
			ImageLoader imageLoader = ImageLoader.getInstance();
			// With an empty avatar URL the recycled view shows the placeholder, not the previous
			// row's image.
			if (!TextUtils.isEmpty(item.UserAvator)) {
				imageLoader.displayImage(item.UserAvator, holder.avator);
			} else {
				imageLoader.cancelDisplayTask(holder.avator);
				holder.avator.setImageResource(R.drawable.placeholder);
			}
			// The commenter's id in the tag lets onClick open that commenter's profile.
			holder.avator.setTag(item.UserId);
			holder.avator.setOnClickListener(CommentActivity.this);
			holder.nickname.setText(item.UserName);
			holder.nickname.setTag(item.UserId);
			holder.nickname.setOnClickListener(CommentActivity.this);
			holder.content.setText(item.CommentContent);
			holder.time.setText(Util.lastTime(item.CreateTime));
			return convertView;
		}
	};

	/**
	 * Full-screen image overlay. It is non-null only while shown, and onKeyDown checks it.
	 */
	public RelativeLayout layout = null;
	/**
	 * Tapping the overlay removes it from the window and clears the reference.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			getRootView().removeView(layout);
			layout = null;
		}
	};
	/**
	 * Using the decor view lets the overlay cover the whole window.
	 */
	private ViewGroup getRootView() {
		return (ViewGroup) getWindow().getDecorView();
	}
	/**
	 * Deletes msg on the server. Only the success callback is overridden: it returns msg with
	 * remove=true and closes the screen.
	 */
	void delete(){
		JSONObject o = new JSONObject();
		try {
			o.put("MessageId", msg.MessageId);
			o.put("UserId", User.instanse().getMyUserId());
		} catch (JSONException e) {
		}
		BaseHttpClient.post("Message/MessageDelete", o,
				new BaseHttpClient.CustomJsonResponseHander() {
					@Override
					public void onReturnSuccess(JSONObject returnData) {
						Intent intent = new Intent();
						intent.putExtra("item", msg);
						intent.putExtra("remove", true);
						setResult(Activity.RESULT_OK, intent);
						finish();
					}
				});
	}
	/**
	 * One listener serves the header, the comment rows and the buttons, and picks the action by
	 * view id.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.image:
		case R.id.image_0:
		case R.id.image_1:
		case R.id.image_2:
			// The tag holds the full-size URL set in setheader.
			String src = (String) view.getTag();
			layout = new RelativeLayout(this);
			layout.setBackgroundColor(Color.BLACK);
			CustomImageView imageView =  new CustomImageView(this);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.displayImage(src, imageView,MyApp.options_null);
			layout.addView(imageView, layoutParams);
			ViewGroup.LayoutParams layoutParams1 = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			// Placed on top of everything in the decor view until tapped or closed by back.
			getRootView().addView(layout, layoutParams1);
			layout.setOnClickListener(listener);
			break;
		case R.id.backBtn:
			Intent intent = new Intent();
			intent.putExtra("item", msg);
			setResult(Activity.RESULT_OK, intent);
			finish();
			break;
		case R.id.rightBtn:
			// The dialog asks for confirmation. Only the positive button calls delete().
			new AlertDialog.Builder(this)
			.setTitle("要删除这条动态吗？")
			.setNegativeButton("取消", null)
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					delete();
				}
			}).show();
			break;
		case R.id.commentBtn:
			// Empty input is ignored. Whitespace-only text is still sent.
			if (editView.getText().length() > 0) {
				requestComment();
			}
			break;
		case R.id.name:
		case R.id.avator:
		case R.id.nickname:
			// Tags were set from int ids, so they unbox as Integer. REORDER_TO_FRONT brings an
			// existing instance forward instead of stacking a new one.
			ProfileInfoActivity_.intent(this).extra("UserId", ((Integer) view.getTag()).intValue()).flags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).start();
			break;
		case R.id.comment:
			// Toggles the small like/comment popup.
			if (favour_comment_view.getVisibility() == View.GONE) {
				favour_comment_view.setVisibility(View.VISIBLE);
			} else
				favour_comment_view.setVisibility(View.GONE);
			break;
		case R.id.favourActionView:
			// There is no unlike. An already liked post only hides the popup.
			if (!msg.IsSupport)
				requestFavour();
			else {
				favour_comment_view.setVisibility(View.GONE);
			}
			break;
		case R.id.commentActionView:
			editView.requestFocus();
			favour_comment_view.setVisibility(View.GONE);
			break;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open image overlay and consumes the key. Otherwise it sets msg as
		// the result and lets the superclass finish.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (layout != null) {
				layout.performClick();
				return true;
			}
			Intent intent = new Intent();
			intent.putExtra("item", msg);
			setResult(Activity.RESULT_OK, intent);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * On success it patches the local msg and header instead of refetching. For example, Support 4
	 * becomes 5 and the button is marked selected.
	 */
	void requestFavour() {
		JSONObject o = new JSONObject();
		try {
			o.put("MessageId", msg.MessageId);
			o.put("UserId", User.instanse().getMyUserId());
		} catch (JSONException e) {
		}
		BaseHttpClient.post("Message/SupportMessage", o,
				new BaseHttpClient.CustomJsonResponseHander() {
					@Override
					public void onReturnSuccess(JSONObject returnData) {
						msg.IsSupport = true;
						msg.Support++;
						favourActionView.setSelected(true);
						commentCount.setText(msg.CommentCount + "评论  "
								+ msg.Support + "赞");
						favour_comment_view.setVisibility(View.GONE);
					}
				});
	}

	void requestComment() {
		JSONObject o = new JSONObject();
		// Captured before the request and made final for the callback, because the field is
		// cleared on success.
		final String commentText = editView.getText().toString();
		try {
			o.put("MessageId", msg.MessageId);
			o.put("UserId", User.instanse().getMyUserId());
			o.put("Content", commentText);
		} catch (JSONException e) {
		}
		BaseHttpClient.post("Message/PublishContent", o,
				new BaseHttpClient.CustomJsonResponseHander() {
					@Override
					public void onReturnSuccess(JSONObject returnData) {
						editView.setText("");
						// Builds the new comment locally from the shared User, so it appears
						// without a refetch.
						Comment comment = new Comment();
						comment.UserId = User.instanse().getMyUserId();
						comment.UserName = User.instanse().Name;
						comment.UserAvator = User.instanse().Avatar_small;
						// Seconds since the epoch as text, for example 12345678 ms becomes
						// "12345".
						comment.CreateTime = ("" + System.currentTimeMillis() / 1000);
						comment.CommentContent = commentText;
						msg.Comments.add(comment);
						msg.CommentCount++;
						commentCount.setText(msg.CommentCount + "评论  "
								+ msg.Support + "赞");
						adapter.notifyDataSetChanged();
					}
				});
	}

	/**
	 * Serializable, because comments travel inside a Message passed through intent extras.
	 */
	public static class Comment implements Serializable {
		public String CommentContent, UserAvator;
		public int UserId;
		public String UserName;
		public String CreateTime;

		public Comment(JSONObject o) {
			CommentContent = o.optString("CommentContent");
			UserId = o.optInt("UserId");
			UserName = o.optString("UserName");
			CreateTime = o.optString("CreateTime");
			// The avatar comes from the "Avatar_small" key and is stored in UserAvator.
			UserAvator = o.optString("Avatar_small");
		}
		public Comment() {}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Any change in scroll state hides the popup.
		if (favour_comment_view.getVisibility() == View.VISIBLE)
			favour_comment_view.setVisibility(View.GONE);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

}
