/*
 * A scheduled task whose execute is empty, so running it changes no data.
 */
package kd.tmc.bei.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

public class DetailRecTask extends AbstractTask {

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
	}
}
