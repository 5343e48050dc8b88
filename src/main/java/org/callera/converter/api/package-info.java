/**
 * Sets the OSGi semantic version of the package holding the template context and substitution
 * service.
 */
@Version("1.0.0")
package org.callera.converter.api;

import org.osgi.annotation.versioning.Version;
