/*
 * Holds a surface's RGBA ambient, diffuse, specular and emissive colours and its shininess; every
 * Mesh starts with its own instance of these defaults.
 */
package com.cynevex.venus;

/** Colours the surface texture is lit with; the defaults show the texture under a white light. */
final class Material {
	float ambientR = 0.2f;
	float ambientG = 0.2f;
	float ambientB = 0.2f;
	float ambientA = 1.0f;
	float diffuseR = 1.0f;
	float diffuseG = 1.0f;
	float diffuseB = 1.0f;
	float diffuseA = 1.0f;
	float specularR = 1.0f;
	float specularG = 1.0f;
	float specularB = 1.0f;
	float specularA = 1.0f;
	float emissiveR = 0.0f;
	float emissiveG = 0.0f;
	float emissiveB = 0.0f;
	float emissiveA = 1.0f;
	float shininess = 16.0f;
}
