package com.hp.mwlabs.csf;

import com.hp.mw.csf.ServiceKernel;

/**
* A safe kernel wrapper
*/

public class SafeServiceKernel implements ServiceKernel {

	//
	// Members
	//

	private KernelImpl					m_kernel;

	//
	// Constructors
	//

	/**
	* Create a SafeServiceKernel that wraps the given kernel
	*
	* @param kernel		The real kernel to wrap up
	*/
	public SafeServiceKernel(KernelImpl kernel) {
		m_kernel = kernel;
	}

	//
	// Methods
	//

	/**
	* Return the name of the service kernel
	**/
	public String getName() {
		return m_kernel.getName();
	}

	public String getEmbeddorName() {
		// Reaches through the embeddor; fails with NullPointerException if the kernel has none.
		return m_kernel.getEmbeddor().getName();
	}

}
