package idman.mngt;

import java.util.Date;

import org.ssonet.net.BaseConfiguration;

/**
 * Every callback passes the sending manager, so one listener can be attached to several managers.
 */
public interface ManagementListener {

	public void contextListChanged( Management manager);

	public void contextDataChanged( Management manager, Context context);

	public void log( Management manager, Context context, Date date, String id, String content);

	public void setStatus( Management manager, String status);

	/**
	 * This method gets called when the {@link BaseConfiguration} gets
	 * replaced by a new one.
	 * @param manager the manager
	 * @param config the new BaseConfiguration
	 */
	public void baseConfigurationChanged( Management manager, BaseConfiguration config);
}
