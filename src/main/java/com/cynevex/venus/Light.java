/*
 * Holds a point light's position and its RGBA ambient, diffuse and specular colours; VenusRenderer
 * sets the position and light count in onSurfaceCreated.
 */
package com.cynevex.venus;

/** A plain white point light; the renderer places it. An attenuation of 0 keeps it from fading. */
final class Light {
	Vector3 position = new Vector3(0.0f, 0.0f, 0.0f);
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
	float attenuation = 0.0f;
}
