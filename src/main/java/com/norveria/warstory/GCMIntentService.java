package com.norveria.warstory;

import com.callatra.one.kakaomodule.CallatraGCMIntentService;

/**
 * Adds nothing of its own; every callback comes unchanged from CallatraGCMIntentService.
 */
public class GCMIntentService extends CallatraGCMIntentService {
    

    
    
}
