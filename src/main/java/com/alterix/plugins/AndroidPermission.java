package com.alterix.plugins;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

/**
 * Helper for runtime permission checks; below Marshmallow permissions are granted at install time,
 * so every check passes.
 */
public class AndroidPermission
{
    interface IPermissionRequestResult
    {
        void onBtnOK(String permission);
        void onBtnCancel(String permission);
    }

    /**
     * Callbacks that implement this extra method get a separate result when "don't ask again" was
     * chosen.
     */
    interface IPermissionRequestResult2 extends IPermissionRequestResult
    {
        //'다시는 보지 않기' 메세지 확인시
        void onBtnDontAskAgain(String permission);
    }

    /**
     * 권한을 가지고 있는지 확인
     * @param activity activity객체
     * @param permission 확인할 권한명
     * @return 권한이 있으면 true
     */
    public boolean IsPermission(Activity activity, String permission)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        if (null == activity)
            return false;
        return PackageManager.PERMISSION_GRANTED == activity.checkSelfPermission(permission);
    }
    /**
     * 권한 체크를 요청
     * @param activity 권한을 요청할 activity객체
     * @param permissionNames 권한명(ex : Manifest.permission.WRITE_EXTERNAL_STORAGE)
     * @param callbacks 결과를 받을 callback
     */
    public void RequestPermission(Activity activity, String permissionNames[], IPermissionRequestResult callbacks)
    {
        // Nothing is called back when a precondition fails, so callers must not wait for a result
        // in that case.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M || null == activity || null == permissionNames || null==callbacks)
            return;

        //처리를 따로 해줄 fragment를 생성
        PermissionFragment fragment = new PermissionFragment(activity, callbacks);
        Bundle bundle = new Bundle();
        bundle.putStringArray(PermissionFragment.PERMISSION_NAMES, permissionNames);
        fragment.setArguments(bundle);

        FragmentManager fragmentManager = activity.getFragmentManager();
        FragmentTransaction ts = fragmentManager.beginTransaction();
        // The fragment has no view (container 0); it only exists to receive
        // onRequestPermissionsResult and removes itself afterwards.
        ts.add(0, fragment);
        ts.commit();
    }
}
