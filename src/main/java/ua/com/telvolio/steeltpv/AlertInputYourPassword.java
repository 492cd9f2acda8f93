/*
 * Gates an action behind a permission level: if the user stored in settings already has enough
 * permission, OnSuccess runs at once; otherwise a login and password dialog is shown. mComparator
 * holds all the rules and is called twice, first by showDialog in session mode with empty
 * credentials, then with the typed credentials when Yes is pressed. A match cancels the dialog and
 * calls OnSuccess; a mismatch calls OnFailure, or shows a no-access toast when OnFailure is null.
 */
package ua.com.telvolio.steeltpv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class AlertInputYourPassword implements View.OnClickListener {
	
	interface OnSuccess 
	{
		abstract void OnSuccess();
	}
	interface OnFailure 
	{
		abstract void OnFailure(Context context);
	}

	/**
	 * isSession true means checking the stored current user rather than typed credentials.
	 */
	interface Comparator 
	{
		abstract boolean compare(String login, String password, boolean isSession);
	}
	
	private Perm perm;
	private Context context;	
	private OnSuccess onSuccess;
	private OnFailure onFailure;
	private AlertDialog.Builder builder;
	private AlertDialog passwordDialog = null;
		
	private DB db;
	private Setting setting;
	
	private String login = "";
	private String title = "";
	private EditText editLogin;
	private EditText editPassword;
	private View dialogContents;
	private boolean andAdmin = false;
	
	
	/**
	 * The login of the user whose id is stored under setting_user_id, 0 if unset, is read once
	 * here and replaced by the typed login on each Yes press.
	 */
	public AlertInputYourPassword(Context context, OnSuccess onSuccess, OnFailure onFailure, Perm perm, boolean andAdmin) {
		this.context = context;
		this.onSuccess = onSuccess;
		this.onFailure = onFailure;
		this.andAdmin = andAdmin;
		this.perm = perm;
		
		db = DB.getInstance(context);
		setting = new Setting(context);
		
		login = db.getUserLogin(setting.getValue(context.getString(R.string.setting_user_id), 0));
	}
	
	public AlertInputYourPassword(Context context, OnSuccess onSuccess, OnFailure onFailure, Perm perm) {
		this(context, onSuccess, onFailure, perm, false);
	}
	
	
	public void setTitle(String title) {
		this.title = title;
    }
	
	
	private Comparator mComparator = new Comparator() {
		
		@Override
		public boolean compare(String login, String password, boolean isSession) {
			// A null perm counts as 0, which skips the level checks; the call then returns false
			// unless andAdmin is set and admin/admin is typed, so the dialog always appears.
			int argPerm = perm == null?0: perm.getValue();
			
			// сначала проверим, может уже залогинились раньше с подходящим уровнем доступа
			if (argPerm > 0) 
			{
                // The already logged-in user passes without credentials when their stored level
                // reaches the required one, e.g. required 2 with stored 3 passes.
                if (isSession) {
                    int currentUserId =setting.getValue(context.getString(R.string.setting_user_id), 0);
                    int currentUserPerm = db.getUserPerm(currentUserId);

                    if (currentUserPerm >= argPerm )
                        return true;
                }

                // db.login returning an id above 0 counts as a match at the required level.
                int userId = db.login(login, password, argPerm);
				
                if (userId > 0)
					return true;    	
			}
            // Session mode ends here, so the admin and plain-password rules below apply only to
            // credentials typed into the dialog.
            if (isSession) {
                return false;
            }

			// The literal pair admin/admin, compared case-insensitively, passes when andAdmin was
			// requested or the required level equals Perm.ADMIN.
			if ((andAdmin || Perm.ADMIN.getValue() == argPerm) && login.toLowerCase().equals("admin") && password.toLowerCase().equals("admin")) {
				return true;
			}
			else if (argPerm == 0){
				return false;
			}
			else if (Perm.PASSWORD.getValue() == argPerm) {
				// For Perm.PASSWORD a failed level check falls back to the two-argument db.login,
				// which is given no level.
				return db.login(login, password) > 0;
			}
			
			return false;
		}
	};
	
	
	
	public void showDialog() {
		
		// Empty credentials in session mode let a sufficiently privileged current user skip the
		// dialog entirely.
		if (mComparator.compare("","",true)) {
			if (onSuccess != null) {
				onSuccess.OnSuccess();
			}
			return;
		}
		
		prepareDialog();
		builder = new AlertDialog.Builder(context);
		
		// An empty title, the default, falls back to the text_acceso string.
		if (title.length() > 0) 
		{
			builder.setTitle(title);
		}
		else 
		{
			builder.setTitle(R.string.text_acceso);
		}
		
		builder.setView(dialogContents);
		
		builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// The typed login is stored in the field before checking, so a failed
						// attempt leaves it there.
						login = editLogin.getText().toString();
						
						if (mComparator.compare(login, editPassword.getText().toString(), false)) {
							dialog.cancel();
							if (onSuccess != null) {
								onSuccess.OnSuccess();
							}
						}
						else {
							if (onFailure != null) {
								onFailure.OnFailure(context);
							}
							else {
								// Without an OnFailure callback the denial is shown as a long
								// toast near the top of the screen.
								Toast t = Toast.makeText(context, R.string.message_no_access, Toast.LENGTH_LONG);
					        	t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 15);
					        	t.show();
							}	
						}
							
					}
				});
		
		builder.setNegativeButton(R.string.button_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		passwordDialog = builder.create();
		passwordDialog.show();
		
		// Title, divider and button styling repeat the other input dialog's steps and likewise
		// must follow show().
		int titleDividerId = context.getResources().getIdentifier("android:id/titleDivider", null, null);
		int titleTextId = context.getResources().getIdentifier("android:id/alertTitle", null, null);
		
		View titleDivider = passwordDialog.findViewById(titleDividerId);
		if (titleDivider != null)
		    titleDivider.setBackgroundColor(context.getResources().getColor(R.color.colorBlue2));
		
		TextView title = (TextView) passwordDialog.findViewById(titleTextId);
	    title.setTextColor(context.getResources().getColor(R.color.colorBlue2));
	    
	    Button b = passwordDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
	    b.setBackgroundResource(R.drawable.btn_grey);
        b.setTextColor(Color.WHITE);
	    LinearLayout.LayoutParams params =  (LinearLayout.LayoutParams) b.getLayoutParams();
	    params.leftMargin = 15;
	    params.rightMargin = 5;
	    params.bottomMargin = 10;
	       
	    b = passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE);
	    b.setBackgroundResource(R.drawable.btn_yellow);
	    b.setTextColor(Color.WHITE);
	    params = (LinearLayout.LayoutParams) b.getLayoutParams();
	    params.leftMargin = 5;
	    params.rightMargin = 15;
	    params.bottomMargin = 10;
	    
	    try 
	    {
	    	// A failed cast of the button bar is printed and only skips its top margin.
	    	LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) ((LinearLayout) b.getParent()).getLayoutParams(); 
		    params2.topMargin = 10;
	    }
	    catch (Exception e) 
	    {
			e.printStackTrace();
		}	    
	}
	
	public void onClick(View v) {
	
	}
	
	private void prepareDialog() {
		// A fresh layout is inflated on each showDialog, so both fields start empty every time.
		dialogContents = View.inflate(context, R.layout.dialog_password, null);
		editPassword = (EditText) dialogContents.findViewById(R.id.editPassword);
        editLogin= (EditText) dialogContents.findViewById(R.id.editLogin);
        
    }

}
