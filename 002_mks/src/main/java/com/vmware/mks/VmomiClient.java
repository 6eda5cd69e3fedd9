package com.vmware.mks;

import com.vmware.vim.binding.vim.ServiceDirectory;
import com.vmware.vim.binding.vim.ServiceDirectory.ServiceEndpoint;
import com.vmware.vim.binding.vim.ServiceDirectory.ServiceProtocol;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vim.version.internal.version7;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.impl.HttpConfigurationImpl;
import com.vmware.vim.vmomi.core.exception.CertificateValidationException;
import com.vmware.vim.vmomi.core.exception.InternalException;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.lang.reflect.UndeclaredThrowableException;
import java.net.URI;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * VmomiClient provides the client entry-point to VMOMI based API.
 */

public class VmomiClient {

    // VMOMI connection related members
    private VmodlContext _evdatixContext;
    private Client _vmomiClient;
    private ServiceInstance _serviceInstance;
    private ServiceInstanceContent _serviceInstanceContent;
    private ServiceEndpoint[] _endPoints;
    private SessionManager _sessionManager;
    private UserSession _userSession;
    private String _serviceUrl;
    private String _thumbprint;
    private boolean _ignoreSslErrors = false;
    private String _serviceGuid;
    private int _connectionPoolSize = 5;

    // VMOMI service related members
    private String _serviceKey;
    private static final int SESSION_TIME_OUT = 30000; // in milli-secs

    private static final Log _logger = LogFactory.getLog(VmomiClient.class);
    private static final Class<?> _version = version7.class;

    /**
     * Builds the /sdk URL and connects before returning. A null thumbprint means no thumbprint
     * verifier is installed on the HTTP configuration. Any failure shuts the client down and is
     * rethrown.
     */
    public VmomiClient(String hostname, String thumbprint) throws Exception {
        this._serviceUrl = constructServiceUrl(hostname);
        this._thumbprint = thumbprint;

        if (this._thumbprint == null) {
            this._ignoreSslErrors = true;
            _logger.warn("VmomiClient has no thumbprint. SSL errors will be ignored.");
        }

        // Connecting here means the pool size in use is always the default of 5, because
        // setConnectionPoolSize can only run after construction.
        initializeVmomi(_serviceUrl);
    }

    public VmomiClient(String hostname) throws Exception {
        this(hostname, null);
    }

    public int getConnectionPoolSize() {
        return _connectionPoolSize;
    }

    /**
     * Only the stored value changes; the HTTP configuration was already built in the constructor
     * and does not read this field again.
     */
    public void setConnectionPoolSize(int size) {
        this._connectionPoolSize = size;
    }

    public Client getClient() {
        return _vmomiClient;
    }

    public String getThumbprint() {
        return this._thumbprint;
    }

    public ServiceInstance getServiceInstance() {
        return _serviceInstance;
    }

    public ServiceInstanceContent getServiceInstanceContent() {
        return _serviceInstanceContent;
    }

    /**
     * Fetched once and cached. The fetch returns an empty array rather than null, so an empty
     * result is cached too. If the fetch throws, nothing is cached and the next call tries again.
     */
    public ServiceEndpoint[] getServiceEndPoints() {
        if (_endPoints == null) {
            _endPoints = fetchServiceEndpoints();
        }
        return _endPoints;
    }

    /**
     * Retrieves the InstanceUUID of vCenter Server/ESXi
     *
     * @return the guid of the vmomi service
     */
    public String getServiceGuid() {
        // Cached after the first successful read. Stays null while the content is missing or the
        // read fails; failures are only logged.
        try {
            if (_serviceGuid == null && _serviceInstanceContent != null) {
                _serviceGuid = _serviceInstanceContent.getAbout().getInstanceUuid();
            }
        } catch (Exception exe) {
            _logger.error("Error in getServiceGuid", exe);
        }
        return _serviceGuid;
    }

    public String getServiceUrl() {
        return this._serviceUrl;
    }
    /**
     * Logs in using username and password under the specified locale
     *
     * @param userName:
     *            name of the user
     * @param password:
     *            password
     * @param locale:
     *            locale
     * @return UserSession
     * @throws Exception
     */
    public UserSession loginByUserPass(String userName, String password, String locale)
            throws Exception {
        // One client holds at most one session, so every login method refuses to run until logout
        // clears it.
        if (this._userSession != null) {
            throw new IllegalStateException("Already logged in");
        }
        // If login throws, no session is recorded and another attempt is allowed.
        this._userSession = _sessionManager.login(userName, password, locale);
        return this._userSession;
    }

    /**
     * Login using SSPI token
     *
     * @param locale:
     *            the locale to login under
     * @param token:
     *            the token, as a string
     * @return a UserSession
     * @throws Exception
     */
    public UserSession loginBySspiToken(String locale, String token) throws Exception {
        if (this._userSession != null) {
            throw new IllegalStateException("Already logged in");
        }
        this._userSession = _sessionManager.loginBySSPI(locale, token);
        return this._userSession;
    }

    /**
     *
     * Login using session ticket.
     *
     * @param ticket
     *            the session ticket, as a string
     * @return a UserSession
     * @throws Exception
     */
    public UserSession loginBySessionTicket(String ticket) throws Exception {
        if (this._userSession != null) {
            throw new IllegalStateException("Already logged in");
        }
        this._userSession = _sessionManager.loginBySessionTicket(ticket);
        return this._userSession;
    }

    /**
     * Login by cloning session ticket.
     *
     * @param cloneTicket
     *            the clone ticket
     * @return a UserSession
     * @throws Exception
     */
    public UserSession loginByCloneTicket(String cloneTicket) throws Exception {
        if (this._userSession != null) {
            throw new IllegalStateException("Already logged in");
        }
        this._userSession = _sessionManager.cloneSession(cloneTicket);
        return this._userSession;
    }

    /**
     * Helper to create a managed object given a managed object reference
     *
     * @param ref
     *            a managed object reference
     * @return stub of the referenced object
     */
    @SuppressWarnings("unchecked")
    public <T extends ManagedObject> T getManagedObject(ManagedObjectReference ref) {
        // Maps the reference's type name to its binding class and builds a stub on the connected
        // client, so this only works before logout clears the client.
        Class typeClass =
                VmodlTypeMap.Factory.getTypeMap().getEvdatixType(ref.getType()).getTypeClass();
        return (T) this._vmomiClient.createStub(typeClass, ref);
    }

    /**
     * Logs out. User has to log in again to access VMOMI services after this.
     */
    public synchronized void logout() {
        // The session is cleared before the remote logout, so a failing logout still leaves no
        // session recorded. The client shutdown in finally runs even without a session, which is
        // why the failed-connect path calls this.
        try {
            if (this._userSession != null && this._sessionManager != null) {
                this._userSession = null;
                this._sessionManager.logout();
            }
        } catch (Exception exe) {
            _logger.error(exe);
        } finally {
            if (this._vmomiClient != null) {
                this._vmomiClient.shutdown();
                this._vmomiClient = null;
            }
        }
    }

    /**
     * @return the UserSession from the very recent login
     */
    public UserSession getUserSession() {
        return this._userSession;
    }

    /**
     * Acquires a clone ticket. A VMOMI ticket is a string that provides an
     * alternate way to authenticate a session
     *
     * @return a clone ticket
     */
    public String acquireCloneTicket() {
        return _sessionManager.acquireCloneTicket();
    }

    /**
     * Acquire a session ticket for the vimApi service endpoint of this server
     *
     * @return a SessionTicket string, or null if it could not be created
     */
    public String acquireSessionTicket() {
        // The key is looked up once and cached. If no endpoint matches, it stays null and is
        // looked up again on the next call. Ticket errors are logged and null is returned.
        if (_serviceKey == null) {
            _serviceKey = getServiceKey(getServiceGuid());
        }
        String ticket = null;
        try {
            ticket = _sessionManager.acquireSessionTicket(_serviceKey);
        } catch (Exception exe) {
            _logger.error("Could not create session ticket.", exe);
        }
        return ticket;
    }

    /**
     * Returns the vmomi api cookie (issued by the server on the very
     * recent session) as a string, or null if it cannot be read.
     *
     * @return vmomiCookie
     */
    public String getSessionCookie() {
        String vmomiCookie = null;

        try {
            // Any failure yields null, including calls after logout, where the missing client
            // throws and is caught here.
            vmomiCookie = this._vmomiClient.getBinding().getSession().getId();
        } catch (Exception e) {
            _logger.error("Error in getSessionCookie", e);
        }
        return vmomiCookie;
    }

    /*
     * private helpers
     */

    private String constructServiceUrl(String serviceUrl) {
        if (serviceUrl.indexOf("://") == -1) {
            serviceUrl = "https://" + serviceUrl;
        }
        if (serviceUrl.indexOf("/sdk") == -1) {
            serviceUrl = serviceUrl + "/sdk";
        }
        return serviceUrl.trim();
    }

    private void initializeVmomi(String serviceUrl) throws Exception {
        try {
            // Reuses the process-wide context when one exists. The IllegalStateException marks the
            // case where none exists yet, and the context is then built from the vim binding
            // package.
            this._evdatixContext = VmodlContext.getContext();
        } catch (IllegalStateException ise) {
            this._evdatixContext = VmodlContext.initContext(new String[] {"com.vmware.vim.binding.vim"});
        }
        try {
            URI vmomiUri = new URI(serviceUrl);
            HttpConfiguration httpConfig = new HttpConfigurationImpl();

            // Total and per-route limits are equal, so every pooled connection may go to the
            // single service host.
            httpConfig.setMaxConnections(_connectionPoolSize);
            httpConfig.setDefaultMaxConnectionsPerRoute(_connectionPoolSize);
            // With a thumbprint, the server certificate must match it.
            if (!_ignoreSslErrors) {
                SslThumbprintVerifier verifier = new SslThumbprintVerifier();
                verifier.setThumbprint(getThumbprint());
                httpConfig.setThumbprintVerifier(verifier);
            }

            // 30000 ms is 30 seconds.
            httpConfig.setTimeoutMs(SESSION_TIME_OUT);
            this._vmomiClient = Client.Factory.createClient(vmomiUri, _version,
                    Executors.newCachedThreadPool(), httpConfig);

            // stub for the well-known ServiceInstance managed object
            ManagedObjectReference serviceInstanceMor = new ManagedObjectReference();
            // ServiceInstance has a fixed, well-known reference; it is the only object reachable
            // before the content is retrieved.
            serviceInstanceMor.setType("ServiceInstance");
            serviceInstanceMor.setValue("ServiceInstance");

            this._serviceInstance = this._vmomiClient
                    .createStub(ServiceInstance.class, serviceInstanceMor);

            // This is the first remote call. The session manager reference and the server guid
            // both come from this content, so it must come first.
            this._serviceInstanceContent = this._serviceInstance.retrieveContent();
            this._sessionManager = this._vmomiClient.createStub(
                    SessionManager.class, _serviceInstanceContent.getSessionManager());

            // getServiceGuid reads the content set above, so this must follow retrieveContent.
            this._serviceInstance._getRef().setServerGuid(this.getServiceGuid());
        } catch (Exception exe) {
            // No session exists yet, so this only shuts the client down before rethrowing.
            logout(); // shuts the client down
            // Certificate validation errors can arrive wrapped in an UndeclaredThrowableException
            // or an InternalException. They are unwrapped so callers can catch
            // CertificateValidationException directly; all other errors are rethrown unchanged.
            if (exe instanceof UndeclaredThrowableException) {
                UndeclaredThrowableException ute = (UndeclaredThrowableException) exe;
                if (ute.getUndeclaredThrowable() instanceof CertificateValidationException) {
                    throw (Exception) ute.getUndeclaredThrowable();
                }
            } else if (exe instanceof InternalException) {
                InternalException ux = (InternalException) exe;
                if (ux.getCause() instanceof CertificateValidationException) {
                    throw (Exception) ux.getCause();
                }
            }
            throw exe;
        }
    }

    private ServiceEndpoint[] fetchServiceEndpoints() {
        // An empty array, never null, is returned when there is no instance or no service
        // directory.
        ServiceEndpoint[] endpoints = new ServiceEndpoint[0];
        ServiceInstance instance = getServiceInstance();
        if (instance != null) {
            ManagedObjectReference serviceDirMor = instance.retrieveInternalContent().
                    getServiceDirectory();
            if (serviceDirMor != null) {
                ServiceDirectory serviceDir =
                        _vmomiClient.createStub(ServiceDirectory.class, serviceDirMor);
                if (serviceDir != null) {
                    endpoints = serviceDir.queryServiceEndpointList();
                }
            }
        }
        return endpoints;
    }

    /**
     * Returns the key of the first vimApi endpoint whose instanceUuid equals the guid, or null
     * when none does, including when the guid is null.
     */
    private String getServiceKey(String serviceGuid) {
        for (ServiceEndpoint endpoint : getServiceEndPoints()) {
            if (endpoint.instanceUuid.equals(serviceGuid)
                    && endpoint.protocol.equals(ServiceProtocol.vimApi.toString())) {
                return endpoint.getKey();
            }
        }
        return null;
    }
}
