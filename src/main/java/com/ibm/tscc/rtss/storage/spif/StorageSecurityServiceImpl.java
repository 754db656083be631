/*
 * Connects policy storage to the security-service framework. initialize picks a database,
 * WebSphere-repository or file-system backend; startup starts it and wraps it in an update
 * handler; terminate stops it. notify handles policy distribution updates. A "remove" event
 * deletes the stored policy and refreshes. Any other event asks the Admin runtime service for the
 * policy and hands it the update handler, whose update method adds each received section and
 * refreshes. Calls must run as initialize, then startup, then notify, because _rtService and
 * _updateHandler are only assigned in the first two.
 */
package com.ibm.tscc.rtss.storage.spif;

import com.ibm.tscc.rtss.common.policy.BaseUpdate;
import com.ibm.tscc.rtss.common.policy.PolicyDistributionUpdate;
import com.ibm.tscc.rtss.config.ComponentInfo;
import com.ibm.tscc.rtss.config.ConfigurationLocationType;
import com.ibm.tscc.rtss.config.ConfigurationServiceFactory;
import com.ibm.tscc.rtss.resources.MsgUtil;
import com.ibm.tscc.rtss.spif.AbstractSecurityService;
import com.ibm.tscc.rtss.spif.IRuntimeService;
import com.ibm.tscc.rtss.spif.ISecurityServiceContext;
import com.ibm.tscc.rtss.spif.IServiceClass;
import com.ibm.tscc.rtss.spif.NotifyInfo;
import com.ibm.tscc.rtss.spif.SecurityServiceFactory;
import com.ibm.tscc.rtss.spif.ServicesInfo;
import com.ibm.tscc.rtss.spif.admin.IAdminRuntimeService;
import com.ibm.tscc.rtss.spif.admin.IUpdateHandler;
import com.ibm.tscc.rtss.spif.admin.UpdateData;
import com.ibm.tscc.rtss.spif.admin.UpdateInfo;
import com.ibm.tscc.rtss.spif.prefs.IPreferencesRuntimeService;
import com.ibm.tscc.rtss.spif.storage.IStorageRuntimeService;
import com.ibm.tscc.rtss.spif.storage.StorageServiceClass;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.xmlsoap.schemas.ws._2004._09.mex.Metadata;
import org.xmlsoap.schemas.ws._2004._09.mex.MetadataSection;

/**
 * The storage service security service implementation class.
 */
public class StorageSecurityServiceImpl
    extends AbstractSecurityService
{
    final String StorageSecurityServiceImpl_java_sourceCodeID = "$Id: %Z%%M%  %I% %W% %E% %U% %Z% $"; //$NON-NLS-1$
    public static final String StorageSecurityServiceImpl_java_copyright = ""
        + "Licensed Materials - Property of Example Vendor" + "\n"
        + "5724-S24" + "\n"
        + "(C) Copyright Example Vendor Corporation 2008. All Rights Reserved." + "\n"
        + "U.S. Government Users Restricted Rights - Use, duplication or disclosure" + "\n"
        + "restricted by GSA ADP Schedule Contract with Example Vendor Corp." + "\n";

    /**
     * Static so the static nested StorageUpdateHandler can log through the same logger.
     */
    public static final Logger _logger =
        Logger.getLogger(StorageSecurityServiceImpl.class.getName());

    /**
     * Backend chosen in initialize. It is null before initialize and after terminate, and startup
     * hands this same instance to the update handler.
     */
    private IStorageRuntimeService _rtService;

    /**
     * Created only in startup. It is passed to the Admin service for every non-remove
     * notification, so a notify before startup passes null.
     */
    private IUpdateHandler _updateHandler;

    /* (non-Javadoc)
     * @see com.ibm.tscc.rtss.spif.AbstractSecurityService#initialize(com.ibm.tscc.rtss.spif.ServicesInfo)
     */
    @Override
    public void initialize(ServicesInfo servicesInfo)
    {
        // Ask the Preferences service whether a database holds the policy store
        final IPreferencesRuntimeService prefService = (IPreferencesRuntimeService) 
            SecurityServiceFactory.getRuntimeService("com.ibm.tscc.rtss.prefs.Prefs");            

        // Component path that selects the preferences group holding the "useDatabase" property.
        final ComponentInfo componentInfo = new ComponentInfo("Storage", "Configuration", "Backend");
        // The cast assumes the stored value is a String. Boolean.valueOf yields true only for
        // "true" in any letter case, so a missing or other value gives false and selection falls
        // through to the other backends.
        final Boolean useDB = Boolean.valueOf((String) prefService.getPropertiesValue(componentInfo, "useDatabase"));
        
        if (useDB)
        {
            // config points at a database containing the policy store
            if (_logger.isLoggable(Level.FINEST))
                _logger.log(Level.FINEST, "Configuration specifies database is to be used as policy store.");
            
            // The database setting takes precedence over the configuration location type, which is
            // checked only when useDB is false.
            _rtService = new DBStorageRuntimeServiceImpl();
        }
        else if (ConfigurationServiceFactory.getConfigurationLocationType() == ConfigurationLocationType.CONFIG_WEBSPHERE_CONFIG_REPOSITORY)
            // WebSphere configuration repository
            _rtService = new WSStorageRuntimeServiceImpl();          
        else
            // defaults to using the local file system
            _rtService = new FSStorageRuntimeServiceImpl();
    }

    /* (non-Javadoc)
     * @see com.ibm.tscc.rtss.spif.AbstractSecurityService#startup()
     */
    @Override
    public void startup()
    {
        // The backend is started before the handler is built, and the handler keeps this exact
        // instance for later add and refresh calls.
        _rtService.startup();
        _updateHandler = new StorageUpdateHandler(_rtService);
    }

    /* (non-Javadoc)
     * @see com.ibm.tscc.rtss.spif.AbstractSecurityService#terminate()
     */
    @Override
    public void terminate()
    {
        // The null check lets terminate run twice, or before initialize, without error. Clearing
        // the field makes getRuntimeService return null afterwards, though the handler still holds
        // its own reference.
        if (_rtService != null)
        {
            _rtService.terminate();
            _rtService = null;
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.tscc.rtss.spif.ISecurityService#getRuntimeService()
     */
    public IRuntimeService getRuntimeService()
    {
        // Returns whichever backend initialize chose, or null before initialize and after
        // terminate.
        return _rtService;
    }

    /* (non-Javadoc)
     * @see com.ibm.tscc.rtss.spif.ISecurityService#getServiceClass()
     */
    public IServiceClass getServiceClass()
    {
        // A new StorageServiceClass is built on every call rather than cached.
        return new StorageServiceClass();
    }

    /* (non-Javadoc)
     * @see com.ibm.tscc.rtss.spif.ISecurityService#getServiceID()
     */
    public String getServiceID()
    {
        return "com.ibm.tscc.rtss.storage.Storage";
    }

    /* (non-Javadoc)
     * @see com.ibm.tscc.rtss.spif.ISecurityService#notify(com.ibm.tscc.rtss.spif.ISecurityServiceContext, com.ibm.tscc.rtss.spif.NotifyInfo)
     */
    public void notify(final ISecurityServiceContext ssContext, final NotifyInfo nInfo)
    {
        final BaseUpdate update = nInfo.getUpdate();
        // instanceof is false for null, so only real policy distribution updates enter this
        // branch.
        if (update instanceof PolicyDistributionUpdate)
        {
            final PolicyDistributionUpdate pdUp = (PolicyDistributionUpdate)update;
            final String contextId = pdUp.getContextId();
            final String dialect = pdUp.getDialect();
            if (_logger.isLoggable(Level.FINEST))
                _logger.log(Level.FINEST, 
                            "Storage service received policy update notification. " +
                            "Getting update of policy for service '" + contextId + "' of dialect '" + dialect + "'");
            // Exact, case-sensitive match: only "remove" deletes; every other event type takes the
            // fetch path below.
            if (pdUp.getEventType().equals("remove"))
            {
                // removing the stored policy for this service and dialect
                final String serviceName = pdUp.getContextId();
                // Localized message key sss_policy_remove takes the service name and dialect as
                // its two arguments.
                final String info = MsgUtil.getString(
                    "com.ibm.tscc.rtss.i18n.msgs.SecurityStorageMessages", 
                    "sss_policy_remove", 
                    new Object[] { serviceName, dialect });
                _logger.info(info);
                // Removal comes before refresh so the refreshed runtime no longer sees the deleted
                // policy.
                _rtService.removePolicy(serviceName, dialect);
                _rtService.refresh(ssContext);
            }
            else
            {
                // get updated policy
                final UpdateInfo uInfo = new UpdateInfo(contextId, pdUp.getPolicySource().getEndpointReference());
                // The UpdateInfo already holds the context id and policy source endpoint; dialect
                // and protocols come from the same notification.
                uInfo.setDialect(dialect);
                uInfo.setProtocols(pdUp.getPolicySource().getProtocols());
                // values for tracing
                uInfo.setInstance(pdUp.getInstance());
                // These fields are copied only so the Admin side can trace the request back to its
                // origin.
                uInfo.setOrigin(pdUp.getOrigin());
                uInfo.setTransactionID(pdUp.getTransactionID());
                uInfo.setApplication(pdUp.getApplication());
                final IAdminRuntimeService adminService = (IAdminRuntimeService) 
                    SecurityServiceFactory.getRuntimeService("com.ibm.tscc.rtss.admin.Admin");
                // The Admin service is looked up on each notification by its fixed id, and
                // _updateHandler is handed over so received policy reaches
                // StorageUpdateHandler.update.
                adminService.getUpdate(ssContext, uInfo, _updateHandler);
            }
        } 
        else
        {
            // Unknown update classes are only logged at SEVERE with their class name; no exception
            // is raised and nothing is stored.
            final String msg = MsgUtil.getString("com.ibm.tscc.rtss.i18n.msgs.SecurityStorageMessages",
                                    "ws_unknown_update_class", new Object[]{ update.getClass().getName() });
            _logger.logp(Level.SEVERE, 
                    this.getClass().getName(), 
                    "notify( ISecurityServiceContext, NotifyInfo )", msg);
        }
    }

    /**
     * Private class to handle update callbacks from Admin runtime service
     */
    private static final class StorageUpdateHandler implements IUpdateHandler
    {
        
        /**
         * Same backend instance the outer class held at startup; the outer terminate clears its
         * own field but not this one.
         */
        private final IStorageRuntimeService _rtService;
        
        public StorageUpdateHandler(final IStorageRuntimeService storageService)
        {
            _rtService = storageService;
        }

        /* (non-Javadoc)
         * @see com.ibm.tscc.rtss.spif.admin.IUpdateHandler#update(com.ibm.tscc.rtss.spif.ISecurityServiceContext, com.ibm.tscc.rtss.spif.admin.UpdateInfo, com.ibm.tscc.rtss.spif.admin.UpdateData)
         */
        public void update(final ISecurityServiceContext ssContext, final UpdateInfo uInfo, final UpdateData uData)
        {
            if (_logger.isLoggable(Level.FINEST))
                _logger.log(Level.FINEST, "Storage Service received policy update callback.");

            // With null metadata nothing is added, but refresh below still runs.
            final Metadata metadata = uData.getMetadata(); 
            if (metadata != null)
            {
                // Each MEX metadata section is stored as one separate policy.
                final List<MetadataSection> sections = metadata.getMetadataSection();
                
                for (MetadataSection mexSection : sections)
                {
                    // The cast assumes each section's content is a DOM Element; any other content
                    // type throws ClassCastException.
                    final Element policyElem = (Element) mexSection.getAny();
                    // The service name comes from the update data, not the section, so every
                    // section in one callback is stored under the same service.
                    final String serviceName = uData.getContext();
                    final String dialect = mexSection.getDialect();
                    final String identifier = mexSection.getIdentifier();
                    final String info = MsgUtil.getString(
                        "com.ibm.tscc.rtss.i18n.msgs.SecurityStorageMessages", 
                        "sss_policy_update", 
                        new Object[] { serviceName, dialect, identifier });
                    _logger.info(info);
                    // For example, two sections with dialects A and B give two addPolicy calls
                    // under one service name, followed by a single refresh.
                    _rtService.addPolicy(serviceName, dialect, identifier, policyElem);
                }
            }
            // Refresh runs once after all sections are added, instead of once per section.
            _rtService.refresh(ssContext);
        }
    }
}
