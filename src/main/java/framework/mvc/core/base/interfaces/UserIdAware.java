package framework.mvc.core.base.interfaces;

/**
 * A proxy that is told the id of the signed-in user.
 */
public interface UserIdAware {

    void setUserId(String userId);
}
