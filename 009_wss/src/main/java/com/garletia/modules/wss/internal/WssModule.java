package com.garletia.modules.wss.internal;

import com.garletia.modules.wss.api.CredentialsConfig;
import com.garletia.modules.wss.api.inbound.AuthenticateUserConfig;
import com.garletia.modules.wss.api.inbound.LDAPConfig;
import com.garletia.modules.wss.internal.error.WssError;
import com.garletia.modules.wss.internal.inbound.WssInboundConfig;
import com.garletia.modules.wss.internal.outbound.WssOutboundConfig;

import org.mule.runtime.extension.api.annotation.Configurations;
import org.mule.runtime.extension.api.annotation.Extension;
import org.mule.runtime.extension.api.annotation.SubTypeMapping;
import org.mule.runtime.extension.api.annotation.dsl.xml.Xml;
import org.mule.runtime.extension.api.annotation.error.ErrorTypes;

/**
 * WS-Security module: validateWss checks the security of inbound SOAP messages, applyWss secures outbound ones.
 */
@Extension(name = "WSS")
@Xml(prefix = "wss")
@Configurations({WssInboundConfig.class, WssOutboundConfig.class})
@ErrorTypes(WssError.class)
@SubTypeMapping(baseType = AuthenticateUserConfig.class, subTypes = {CredentialsConfig.class, LDAPConfig.class})
public class WssModule {

}
