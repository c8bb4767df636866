package kr.co.cymera.ai.nm.engine;

import android.content.Context;

/**
 *   @description : NeuroMemEngine 으로부터 각 NeuroMemService 의 객체를 반환하기 위해 사용
 */


public class NeuroMemServiceFactory {
	
	/**
	 * Created on the first OTG request and reused afterwards, keeping the Context from that first
	 * call.
	 */
	private NeuroMemService otgService;
	
	public NeuroMemService getService(NeuroMemDevice.Type type, Context context) {
		switch (type) {
		case OTG:
            if (otgService == null) {
                otgService = new NeuroMemOTGService(context);
            }

            return otgService;
		// Other types get null, which NeuroMemEngine.getService turns into an
		// IllegalStateException.
		default :
			return null;
		}
	}
}
