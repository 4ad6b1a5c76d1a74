package cn.valvonex.dmr;

import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Action;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

/**
 * AVTransport SetNextAVTransportURI on instance 0, sent through the renderer's own action of that
 * name. jUPnP's support library has callbacks for the other transport actions only.
 */
public abstract class SetNextAVTransportURI extends ActionCallback {

  protected SetNextAVTransportURI(Action action, String uri, String metadata) {
    super(new ActionInvocation(action));
    getActionInvocation().setInput("InstanceID", new UnsignedIntegerFourBytes(0));
    getActionInvocation().setInput("NextURI", uri);
    getActionInvocation().setInput("NextURIMetaData", metadata);
  }

  @Override
  public void success(ActionInvocation invocation) {
  }
}
