/*
 * Creates IProduct descriptions from a licence name, product name and major version.
 */
package com.alvator.arch;

import com.alvator.arch.licence.IProduct;

/**
 * Factory for product descriptions
 */

public interface IArchFactory {
    IProduct newProduct(String licenceName, String productName,
                     int majorVersion);

}
