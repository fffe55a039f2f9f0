/*
 * Immutable options for a client connection: three flags plus a cache flag, an account name,
 * scopes, a token, and optional start and end times. Instances compare by value, so two built from
 * the same arguments are interchangeable as map keys or when options are matched. DEFAULT has
 * every flag false and every reference null. The constructor is package-private, so only code in
 * app.client can create instances.
 */
package app.client;

import com.google.android.gms.common.internal.Objects;

public final class ClientOptions implements m1.a_2.d_2 {
    public static final ClientOptions DEFAULT = new ClientOptions(false, false, null, false, null, null, false, null, null, null);
    private final boolean allowSkip;
    private final boolean forceRefresh;
    private final String accountName;
    private final boolean requireAuth;
    private final String scopes;
    private final String token;
    private final boolean useCache;
    private final Long startTime;
    private final Long endTime;
    /**
     * The trailing marker argument is not kept as a field.
     */
    ClientOptions(boolean allowSkip, boolean forceRefresh, String accountName, boolean requireAuth, String scopes, String token, boolean useCache, Long startTime, Long endTime, ClientOptionsMarker marker) {
        super();
        this.allowSkip = allowSkip;
        this.forceRefresh = forceRefresh;
        this.accountName = accountName;
        this.requireAuth = requireAuth;
        this.scopes = scopes;
        this.token = token;
        this.useCache = useCache;
        this.startTime = startTime;
        this.endTime = endTime;
    }
    public final boolean equals(Object object) {
        if(object==this) {
            return true;
        }
        if(!(object instanceof ClientOptions)) {
            return false;
        }
        // Reference fields go through Objects.equal, so two nulls count as equal and one null
        // never equals a set value.
        return this.allowSkip == ((ClientOptions)object).allowSkip && this.forceRefresh == ((ClientOptions)object).forceRefresh && Objects.equal(this.accountName, ((ClientOptions)object).accountName) && this.requireAuth == ((ClientOptions)object).requireAuth && Objects.equal(this.scopes, ((ClientOptions)object).scopes) && Objects.equal(this.token, ((ClientOptions)object).token) && this.useCache == ((ClientOptions)object).useCache && Objects.equal(this.startTime, ((ClientOptions)object).startTime) && Objects.equal(this.endTime, ((ClientOptions)object).endTime);
    }
    public final int hashCode() {
        // Hashes the same nine fields equals compares; their order here differs from declaration
        // order, which keeps hashes consistent with equals.
        return Objects.hashCode(this.allowSkip, this.forceRefresh, this.accountName, this.requireAuth, this.useCache, this.scopes, this.token, this.startTime, this.endTime);
    }
}
