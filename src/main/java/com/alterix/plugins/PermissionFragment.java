package com.alterix.plugins;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * 권한을 구할때 처리를 해주는 Fragment
 */
public class PermissionFragment extends Fragment
{
    /**
     * Both fields are null when the system recreates the fragment through the no-argument
     * constructor, such as after a configuration change.
     */
    private final AndroidPermission.IPermissionRequestResult m_ResultCallbacks;
    private final Activity m_Activity;

    public final static String PERMISSION_NAMES = "PermissionNames";

    /**
     * Distinguishes this fragment's request from other permission results delivered to it.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 15887;

    /**
     * Required by the framework to re-create the fragment; such an instance has no callbacks and
     * removes itself in onCreate.
     */
    public PermissionFragment()
    {
        m_ResultCallbacks = null;
        m_Activity = null;
    }
    public PermissionFragment(Activity activity, AndroidPermission.IPermissionRequestResult callbacks)
    {
        m_ResultCallbacks = callbacks;
        m_Activity = activity;
    }

    /**
     * Fragment 생성시 권한 요청을 시작한다.
     * @param savedInstanceState 저장된 상태
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (null == m_ResultCallbacks)
        {//callback이 없으면 그냥 fragment를 제거하고 종료. 관련 내용을 받아서 처리할길이 없다.
            this.getFragmentManager().beginTransaction().remove(this).commit();
            return;
        }
        // The names come from the bundle that AndroidPermission.RequestPermission sets before
        // committing.
        Bundle argument = getArguments();
        //권한 체크를 실행
        requestPermissions(argument.getStringArray(PERMISSION_NAMES), PERMISSIONS_REQUEST_CODE);
    }

    /**
     * 권한 요청에 대한 결과를 처리한다.
     * @param requestCode Permission을 요청할때 넣어둔 코드
     * @param permissions 요청한 권한이름
     * @param grantResults 승인여부
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (PERMISSIONS_REQUEST_CODE == requestCode)
        {
            for (int index = 0; index < permissions.length && index < grantResults.length; ++index)
            {//요청한 항목이름과 결과의 갯수가 다를수 있어서 각각 내용을 처리해준다.
                if (PackageManager.PERMISSION_GRANTED == grantResults[index])
                {
                    m_ResultCallbacks.onBtnOK(permissions[index]);
                } else {
                    // After a denial, false from shouldShowRequestPermissionRationale means the
                    // user blocked further prompts.
                    if( null != m_Activity && (!m_Activity.shouldShowRequestPermissionRationale(permissions[index])) && (m_ResultCallbacks instanceof AndroidPermission.IPermissionRequestResult2))
                    {//더이상 권한을 요청하지 않음에 체크 한 경우
                        ((AndroidPermission.IPermissionRequestResult2)m_ResultCallbacks).onBtnDontAskAgain(permissions[index]);
                    }else{
                        m_ResultCallbacks.onBtnCancel(permissions[index]);
                    }
                }
            }
            //이 Fragment는 더이상 사용할 일이 없으니 삭제한다.
            FragmentManager manager = this.getFragmentManager();
            FragmentTransaction ts = manager.beginTransaction();
            ts.remove(this);
            ts.commit();
        }
    }
}
