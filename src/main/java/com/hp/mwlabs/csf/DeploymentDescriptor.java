package com.hp.mwlabs.csf;

import com.hp.mw.csf.ServiceDescriptor;

//==========================================================================

/**
 * Service descriptor that may contain nested deployment descriptors.
 */

public interface DeploymentDescriptor extends ServiceDescriptor {

	//	------------------------------------------------------------------------

	DeploymentDescriptor[] getChildren();

	//	------------------------------------------------------------------------

}
