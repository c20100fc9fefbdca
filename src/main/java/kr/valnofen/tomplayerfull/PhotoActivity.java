/*
 * Shows the music_main layout with no further setup, and onDestroy clears the two self-reference
 * fields after the base teardown.
 */
package kr.valnofen.tomplayerfull;

import android.content.Context;
import android.os.Bundle;

import kr.valnofen.tomplayerfull.framework.BaseActivity;

public class PhotoActivity extends BaseActivity
{
    /* Resource */
    private Context m_oContext = null;
    private PhotoActivity m_oActivity = null;

    /* Android Activity func */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.music_main);
    }

    @Override
    protected void onDestroy()
	{
		super.onDestroy();

        clearResource();
	}

    /* internal method */
    private void initResource()
    {
        m_oContext  = this;
        m_oActivity = this;
    }

    /**
     * Assigning null works whether or not initResource ran.
     */
    private void clearResource()
    {
        m_oContext  = null;
        m_oActivity = null;
    }
}
