/*
 * Base fragment that, on attach, records the host activity in SingletoneData, builds database and
 * JSON helpers from the context, and stores itself in a static field. onPause closes both helpers.
 * It offers alert helpers with optional buttons. Its onFail maps result codes either to a
 * session-expired alert, which leads back to SplashActivity, or to an immediate return there with
 * the task cleared.
 */
package ru.norvolin.medi.prod.view.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.data.DBMethods;
import ru.norvolin.medi.prod.network.JSONMethods;
import ru.norvolin.medi.prod.network.api.ResultCodes;
import ru.norvolin.medi.prod.service.SingletoneData;
import ru.norvolin.medi.prod.view.Activity.ParentActivity;
import ru.norvolin.medi.prod.view.Activity.SplashActivity;
import ru.norvolin.medi.prod.view.BaseMethods;

public class ParentFragment extends Fragment implements JSONMethods.OnCompleteBase {

    /**
     * Переменные
     */

    public Context mContext;
    Resources resources;

    /**
     * Парсеры, контроллеры, движки
     */

    public DBMethods dbMethods;
    public JSONMethods jsonMethods;

    /**
     * This static field is overwritten by every attach, so it holds the most recently attached
     * fragment of any subclass.
     */
    public static Fragment contextFragment;

    public Context getMContext() {
        return mContext;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // requireActivity() is valid here because super.onAttach has already attached the
        // fragment.
        SingletoneData.getInstance().setCurrentActivity(requireActivity());

        mContext = context;
        dbMethods = new DBMethods(mContext);
        jsonMethods = new JSONMethods(mContext);

        // A retained instance outlives configuration changes, but onAttach runs again with the new
        // context, so the helpers and mContext are rebuilt each time.
        setRetainInstance(true);

        resources = this.getResources();

        contextFragment = this;
    }


    @Override
    public void onPause() {
        super.onPause();
        // This closes the helpers made in onAttach; subclasses that open them again must do so
        // after this point.
        dbMethods.closeDB();
        jsonMethods.closeDB();
    }

    public void showSessionFailedAlert() {
        // With no negative text and a positive one, the alert cannot be cancelled; the only way
        // out is the button that ends the session.
        showToAuthAlert(resources.getString(R.string.splash_text_session_faild), null,
                resources.getString(R.string.splash_text_session_close));
    }

    public void showToAuthAlert(String descText, String textOut, String textAgree) {
        showAlert(descText, textOut, textAgree, new ParentActivity.OnCompleteVoid() {
            @Override
            public void onPositiveButton() {
                endSession();
            }

            @Override
            public void onNegativeButton() {

            }
        });
    }

    /**
     * Relaunches the splash screen as a fresh task; CLEAR_TASK together with NEW_TASK removes the
     * current back stack, so Back cannot return here.
     */
    public void endSession() {
        Intent i = new Intent(mContext, SplashActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mContext.startActivity(i);
    }

    /**
     * This overload shows only a positive button with no callback, so the button just closes the
     * dialog.
     */
    public void showAlert(String descText, String textAgree) {
        showAlert(descText, null, textAgree, null);
    }

    public void showAlert(String descText, String textOut, String textAgree, final ParentActivity.OnCompleteVoid onComplete) {
        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        alert.setMessage(descText);
        // Once any button exists, Back and outside taps are disabled; with neither button, the
        // dialog stays cancelable.
        if (textOut != null || textAgree != null) {
            alert.setCancelable(false);
        }
        if (textOut != null) {
            alert.setNegativeButton(textOut, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The dialog is cancelled before the callback runs, so the callback can safely
                    // open another dialog or activity.
                    dialog.cancel();
                    if (onComplete != null) {
                        onComplete.onNegativeButton();
                    }
                }
            });
        }
        if (textAgree != null) {
            alert.setPositiveButton(textAgree, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    if (onComplete != null) {
                        onComplete.onPositiveButton();
                    }
                }
            });
        }
        AlertDialog dlg = alert.create();
        // getButton returns null until the dialog is shown, so the buttons are coloured after
        // show().
        dlg.show();
        if (textOut != null) {
            dlg.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(resources.getColor(R.color.colorDarkishBlue));
        }
        if (textAgree != null) {
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(resources.getColor(R.color.colorDarkishBlue));
        }
    }

    /**
     * Each code is checked on its own; any code not listed here is ignored.
     */
    @Override
    public void onFail(int failCode) {
        if (failCode == ResultCodes.ERROR_SESSION_FAILED) {
            showSessionFailedAlert();
        }

        if (failCode == ResultCodes.ERROR_SESSION_FAILED_SILENCE) {
            endSession();
        }

        if(failCode == ResultCodes.CODE_ERROR_SUCH_PACIENT_DOES_NOT_EXIST) {
            endSession();
        }

        if(failCode == ResultCodes.CODE_ERROR_PARAMETR_IS_MISSING) {
            endSession();
        }
    }

    /**
     * This String overload is separate from the interface method and handles only the camera and
     * microphone permission code, with a long toast.
     */
    public void onFail(String failCode) {
        if("CODE_ERROR_PERMISSION_VIDEO_AUDIO_DENIED".equals(failCode)) {
            String textPermition = resources.getString(R.string.common_text_permition_video_audio_denied);
            Toast.makeText(getActivity(), textPermition, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uses the attach-time context, so it needs onAttach to have run first.
     */
    public Boolean isOnline() {
        return BaseMethods.hasConnection(mContext);
    }
}
