/*
 * Declares the Mule extension "Routers" under the XML prefix "routers". It registers the streaming
 * map operation and the router error types. It supports Java 8, 11 and 17, and needs an enterprise
 * license, though an evaluation license is also accepted.
 */
package com.garletia.modules.routers.internal;

import com.garletia.modules.routers.internal.error.RouterErrorTypes;
import com.garletia.modules.routers.internal.operation.StreamingMapOperation;

import org.mule.runtime.extension.api.annotation.error.ErrorTypes;
import org.mule.sdk.api.annotation.Extension;
import org.mule.sdk.api.annotation.JavaVersionSupport;
import org.mule.sdk.api.annotation.Operations;
import org.mule.sdk.api.annotation.dsl.xml.Xml;
import org.mule.sdk.api.annotation.license.RequiresEnterpriseLicense;
import org.mule.sdk.api.meta.JavaVersion;

@Xml(prefix = "routers")
@Extension(name = "Routers")
@Operations(value = StreamingMapOperation.class)
@ErrorTypes(RouterErrorTypes.class)
@JavaVersionSupport({JavaVersion.JAVA_8, JavaVersion.JAVA_11, JavaVersion.JAVA_17})
@RequiresEnterpriseLicense(allowEvaluationLicense = true)
public class RoutersModule {

}
