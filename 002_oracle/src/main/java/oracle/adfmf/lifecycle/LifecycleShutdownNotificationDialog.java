/*
 * Shows a shutdown notice dialog on top of ADFDialog: the layout resource supplies the view,
 * onDialogLoaded fills in the title, message and button, and a click on the button only dismisses
 * it. While loading, it also calls a JavaScript function in the current feature. A failure in that
 * call is logged and does not stop the setup.
 */
package oracle.adfmf.lifecycle;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import java.util.logging.Level;

import oracle.adfmf.Container;
import oracle.adfmf.R;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.ui.ADFDialog;
import oracle.adfmf.util.Utility;
import oracle.adfmf.util.logging.Trace;

public class LifecycleShutdownNotificationDialog extends ADFDialog implements View.OnClickListener
{
	/**
	 * Called with no arguments in the current feature every time the dialog finishes loading.
	 */
	private static String JS_FUNCTION = "onADFMobileNativeDialogDisplayed";

	private boolean wantsShutdown = false;

	String title;
	String message;
	String buttonText;

	public LifecycleShutdownNotificationDialog(Context ctx, String title, String message, String buttonText)
	{
		super(ctx);
		this.title = title;
		this.message = message;
		this.buttonText = buttonText;
	}

	public LifecycleShutdownNotificationDialog(Context ctx, String title, String message)
	{
		// Passing null as the button text keeps the default label.
		this(ctx, title, message, null);
	}

	public boolean getWantsShutdown()
	{
		return wantsShutdown;
	}

	public void setWantsShutdown(boolean wantsShutdown)
	{
		this.wantsShutdown = wantsShutdown;
	}

	protected int getDialogLayoutResource()
	{
		return R.layout.adfmf_lifecycle_shutdown;
	}

	protected void onDialogLoaded(final Dialog dialog)
	{
        String featureId = Container.getContainer().getCurrentFeatureId();

        // Throwable is caught so that any failure in the script call is logged at SEVERE and the
        // texts and click listener below are still set.
        try
        {
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(featureId,
                                                                      JS_FUNCTION,
                                                                      new Object[] { });
        }
        catch (Throwable e)
        {
            Trace.log(Utility.FrameworkLogger, Level.SEVERE,
                      LifecycleShutdownNotificationDialog.class,
                      "onDialogLoaded", e);
        }

		setDialogTitle(title);

		if (message != null)
		{
			setTextOnControl(R.id.message, message);
		}
		else
		{
			setTextOnControl(R.id.message, uiPhrase("ADF-MF-40092")); // default message
		}
		// The default label is set first and replaced below only when custom button text was
		// given.
		setTextOnControl(R.id.shutdown, uiPhrase("ADF-MF-40091")); // default button text

		if (buttonText != null)
		{
			setButtonText(R.id.shutdown, buttonText);
		}

		setOnClickListenerForButton(R.id.shutdown, this);
	}

	public void onClick(View shutdownButton)
	{
		// Only dismisses the dialog; wantsShutdown is not changed here.
		dismiss();
	}
}
