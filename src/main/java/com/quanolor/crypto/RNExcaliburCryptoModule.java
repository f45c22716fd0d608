package com.quanolor.crypto;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/**
 * Native module registered as "RNExcaliburCrypto". No JavaScript call of it is known, so it offers
 * no methods.
 */
public class RNExcaliburCryptoModule extends ReactContextBaseJavaModule
{
    public RNExcaliburCryptoModule(ReactApplicationContext reactContext)
    {
        super(reactContext);
    }

    /**
     * JavaScript finds the module by this name. PackagesTest expects it last among the five.
     */
    @Override
    public String getName() { return "RNExcaliburCrypto"; }
}
