/*
 * Lends out at most poolSize objects, created lazily by the subclass and reused through a bounded
 * queue. objRemained counts how many more objects can be lent.
 */
package com.navercorp.pinpoint.profiler.monitor.metric;

import com.navercorp.pinpoint.common.log.PLogger;
import com.navercorp.pinpoint.common.log.PLoggerFactory;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public abstract class ObjectPool<T> {
    private final static PLogger LOGGER = PLoggerFactory.getLogger(ObjectPool.class);
	private final BlockingQueue<T> pool;
	private int poolSize;
	private int objRemained;

	public ObjectPool(int poolSize) {
		this.poolSize = poolSize;
		this.objRemained = poolSize;
		pool = new ArrayBlockingQueue<T>(poolSize, false);
	}

	/**
	 * Takes a queued object first, otherwise creates one while capacity remains, and returns null
	 * once poolSize objects are out. With poolSize 2, a third borrow returns null until one object
	 * is returned.
	 */
	public T borrowObject()  {
		T object = null;
		if ((object = this.getPool().poll()) == null) {
			if (objRemained > 0) { 
				objRemained-- ;
				object = createObject();
			} else {
				LOGGER.error("!!! ---No available objects --- !!!");
			}
		}else{
			objRemained-- ;
		}
		return object;
	}

	/**
	 * A return is dropped when the count already shows every object available, so the queue never
	 * exceeds poolSize.
	 */
	public void returnObject(T object) {
		if (object == null) {
			return;
		}
		if(objRemained < poolSize) {
			this.getPool().offer(object);
			objRemained++ ;
		}
	}

	protected abstract T createObject();

	public int getAvailableObjAmount() {
		return objRemained;
	}

	public BlockingQueue<T> getPoolForTest() {
		return getPool();
	}

	private BlockingQueue<T> getPool() {
		return pool;
	}
}
