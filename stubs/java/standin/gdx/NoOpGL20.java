package standin.gdx;

import com.badlogic.gdx.graphics.GL20;

import javax.microedition.khronos.opengles.GL10;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the device's OpenGL ES 2.0, which a desktop JVM under Robolectric has not: a GL20
 * that draws nothing but answers as a working GL does, so that libGDX's textures, shaders, sprite
 * batches and stages can be made and used. Every object it is asked to make gets a new id, shaders
 * compile and programs link, each attribute or uniform name gets a location of its own, framebuffers
 * are complete and no call fails. Draw calls, uploads and state changes do nothing.
 * It is also the GL10 that AndroidGraphics's renderer methods are handed. Installed by a test or
 * the start command as Gdx.gl/Gdx.gl20 (AndroidGraphics.setGL20); the EGL stand-in (NoOpEGL)
 * hands it out as its contexts' GL.
 */
public class NoOpGL20 implements GL20, GL10 {
	static final String NAME = "no-op stand-in";
	static final String VERSION = "OpenGL ES 2.0 " + NAME;
	static final int MAX_TEXTURE_SIZE = 4096;

	/**
	 * One counter serves every object type, so an id never repeats across textures, buffers,
	 * shaders or programs and a deleted one is not reused: glGenTexture gives 1, then
	 * glCreateShader 2.
	 */
	private int lastId;
	/**
	 * Shared by all programs, attributes and uniforms: the first new name gets 0, the next 1, and
	 * a name keeps its number everywhere, where a real GL answers -1 for a name the program lacks.
	 */
	private final Map<String, Integer> locations = new HashMap<String, Integer>();

	private synchronized int nextId() {
		return ++lastId;
	}

	private void fillIds(int count, IntBuffer ids) {
		for (int i = 0; i < count; i++) {
			ids.put(ids.position() + i, nextId());
		}
	}

	private synchronized int location(String name) {
		Integer location = locations.get(name);
		if (location == null) {
			location = locations.size();
			locations.put(name, location);
		}
		return location;
	}

	@Override
	public void glActiveTexture(int p0) {
	}

	@Override
	public void glBindTexture(int p0, int p1) {
	}

	@Override
	public void glBlendFunc(int p0, int p1) {
	}

	@Override
	public void glClear(int p0) {
	}

	@Override
	public void glClearColor(float p0, float p1, float p2, float p3) {
	}

	@Override
	public void glClearDepthf(float p0) {
	}

	@Override
	public void glClearStencil(int p0) {
	}

	@Override
	public void glColorMask(boolean p0, boolean p1, boolean p2, boolean p3) {
	}

	@Override
	public void glCompressedTexImage2D(int p0, int p1, int p2, int p3, int p4, int p5, int p6, Buffer p7) {
	}

	@Override
	public void glCompressedTexSubImage2D(int p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7, Buffer p8) {
	}

	@Override
	public void glCopyTexImage2D(int p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7) {
	}

	@Override
	public void glCopyTexSubImage2D(int p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7) {
	}

	@Override
	public void glCullFace(int p0) {
	}

	@Override
	public void glDeleteTextures(int p0, IntBuffer p1) {
	}

	@Override
	public void glDeleteTexture(int p0) {
	}

	@Override
	public void glDepthFunc(int p0) {
	}

	@Override
	public void glDepthMask(boolean p0) {
	}

	@Override
	public void glDepthRangef(float p0, float p1) {
	}

	@Override
	public void glDisable(int p0) {
	}

	@Override
	public void glDrawArrays(int p0, int p1, int p2) {
	}

	@Override
	public void glDrawElements(int p0, int p1, int p2, Buffer p3) {
	}

	@Override
	public void glEnable(int p0) {
	}

	@Override
	public void glFinish() {
	}

	@Override
	public void glFlush() {
	}

	@Override
	public void glFrontFace(int p0) {
	}

	@Override
	public void glGenTextures(int p0, IntBuffer p1) {
		fillIds(p0, p1);
	}

	@Override
	public int glGenTexture() {
		return nextId();
	}

	@Override
	public int glGetError() {
		return GL20.GL_NO_ERROR;
	}

	@Override
	public void glGetIntegerv(int p0, IntBuffer p1) {
		// Only the slot at the buffer's position is written: 4096 for GL_MAX_TEXTURE_SIZE, 0 for
		// every other name, even those such as GL_VIEWPORT that a real GL answers with several
		// values.
		p1.put(p1.position(), p0 == GL20.GL_MAX_TEXTURE_SIZE ? MAX_TEXTURE_SIZE : 0);
	}

	@Override
	public String glGetString(int p0) {
		// Every name but GL_VERSION and GL_EXTENSIONS, including GL_SHADING_LANGUAGE_VERSION, gets
		// the bare name, where a real GL answers that one with a GLSL version string.
		return p0 == GL20.GL_VERSION ? VERSION : p0 == GL20.GL_EXTENSIONS ? "" : NAME;
	}

	@Override
	public void glHint(int p0, int p1) {
	}

	@Override
	public void glLineWidth(float p0) {
	}

	@Override
	public void glPixelStorei(int p0, int p1) {
	}

	@Override
	public void glPolygonOffset(float p0, float p1) {
	}

	/**
	 * Leaves the pixel buffer as it was, so a read-back returns whatever the caller put there, not
	 * the drawn image.
	 */
	@Override
	public void glReadPixels(int p0, int p1, int p2, int p3, int p4, int p5, Buffer p6) {
	}

	@Override
	public void glScissor(int p0, int p1, int p2, int p3) {
	}

	@Override
	public void glStencilFunc(int p0, int p1, int p2) {
	}

	@Override
	public void glStencilMask(int p0) {
	}

	@Override
	public void glStencilOp(int p0, int p1, int p2) {
	}

	@Override
	public void glTexImage2D(int p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7, Buffer p8) {
	}

	@Override
	public void glTexParameterf(int p0, int p1, float p2) {
	}

	@Override
	public void glTexSubImage2D(int p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7, Buffer p8) {
	}

	@Override
	public void glViewport(int p0, int p1, int p2, int p3) {
	}

	@Override
	public void glAttachShader(int p0, int p1) {
	}

	@Override
	public void glBindAttribLocation(int p0, int p1, String p2) {
	}

	@Override
	public void glBindBuffer(int p0, int p1) {
	}

	@Override
	public void glBindFramebuffer(int p0, int p1) {
	}

	@Override
	public void glBindRenderbuffer(int p0, int p1) {
	}

	@Override
	public void glBlendColor(float p0, float p1, float p2, float p3) {
	}

	@Override
	public void glBlendEquation(int p0) {
	}

	@Override
	public void glBlendEquationSeparate(int p0, int p1) {
	}

	@Override
	public void glBlendFuncSeparate(int p0, int p1, int p2, int p3) {
	}

	@Override
	public void glBufferData(int p0, int p1, Buffer p2, int p3) {
	}

	@Override
	public void glBufferSubData(int p0, int p1, int p2, Buffer p3) {
	}

	@Override
	public int glCheckFramebufferStatus(int p0) {
		// Complete whatever is attached, even with no attachment at all; a real GL then reports a
		// status such as GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT.
		return GL20.GL_FRAMEBUFFER_COMPLETE;
	}

	@Override
	public void glCompileShader(int p0) {
	}

	@Override
	public int glCreateProgram() {
		return nextId();
	}

	@Override
	public int glCreateShader(int p0) {
		return nextId();
	}

	@Override
	public void glDeleteBuffer(int p0) {
	}

	@Override
	public void glDeleteBuffers(int p0, IntBuffer p1) {
	}

	@Override
	public void glDeleteFramebuffer(int p0) {
	}

	@Override
	public void glDeleteFramebuffers(int p0, IntBuffer p1) {
	}

	@Override
	public void glDeleteProgram(int p0) {
	}

	@Override
	public void glDeleteRenderbuffer(int p0) {
	}

	@Override
	public void glDeleteRenderbuffers(int p0, IntBuffer p1) {
	}

	@Override
	public void glDeleteShader(int p0) {
	}

	@Override
	public void glDetachShader(int p0, int p1) {
	}

	@Override
	public void glDisableVertexAttribArray(int p0) {
	}

	@Override
	public void glDrawElements(int p0, int p1, int p2, int p3) {
	}

	@Override
	public void glEnableVertexAttribArray(int p0) {
	}

	@Override
	public void glFramebufferRenderbuffer(int p0, int p1, int p2, int p3) {
	}

	@Override
	public void glFramebufferTexture2D(int p0, int p1, int p2, int p3, int p4) {
	}

	@Override
	public int glGenBuffer() {
		return nextId();
	}

	@Override
	public void glGenBuffers(int p0, IntBuffer p1) {
		fillIds(p0, p1);
	}

	@Override
	public void glGenerateMipmap(int p0) {
	}

	@Override
	public int glGenFramebuffer() {
		return nextId();
	}

	@Override
	public void glGenFramebuffers(int p0, IntBuffer p1) {
		fillIds(p0, p1);
	}

	@Override
	public int glGenRenderbuffer() {
		return nextId();
	}

	@Override
	public void glGenRenderbuffers(int p0, IntBuffer p1) {
		fillIds(p0, p1);
	}

	@Override
	public String glGetActiveAttrib(int p0, int p1, IntBuffer p2, IntBuffer p3) {
		// Whatever the index, the name is empty and the size and type buffers are left unwritten,
		// where a real GL gives the variable at that index.
		return "";
	}

	@Override
	public String glGetActiveUniform(int p0, int p1, IntBuffer p2, IntBuffer p3) {
		return "";
	}

	@Override
	public void glGetAttachedShaders(int p0, int p1, Buffer p2, IntBuffer p3) {
	}

	@Override
	public int glGetAttribLocation(int p0, String p1) {
		return location(p1);
	}

	@Override
	public void glGetBooleanv(int p0, Buffer p1) {
	}

	@Override
	public void glGetBufferParameteriv(int p0, int p1, IntBuffer p2) {
	}

	@Override
	public void glGetFloatv(int p0, FloatBuffer p1) {
	}

	@Override
	public void glGetFramebufferAttachmentParameteriv(int p0, int p1, int p2, IntBuffer p3) {
	}

	@Override
	public void glGetProgramiv(int p0, int p1, IntBuffer p2) {
		// Counts such as GL_ACTIVE_ATTRIBUTES, GL_ACTIVE_UNIFORMS and GL_INFO_LOG_LENGTH come back
		// 0, so a caller that lists a program's variables finds none.
		p2.put(p2.position(), p1 == GL20.GL_LINK_STATUS || p1 == GL20.GL_VALIDATE_STATUS ? GL20.GL_TRUE : 0);
	}

	@Override
	public String glGetProgramInfoLog(int p0) {
		return "";
	}

	@Override
	public void glGetRenderbufferParameteriv(int p0, int p1, IntBuffer p2) {
	}

	@Override
	public void glGetShaderiv(int p0, int p1, IntBuffer p2) {
		// Only GL_COMPILE_STATUS reads as GL_TRUE; GL_SHADER_TYPE, GL_DELETE_STATUS and
		// GL_INFO_LOG_LENGTH come back 0.
		p2.put(p2.position(), p1 == GL20.GL_COMPILE_STATUS ? GL20.GL_TRUE : 0);
	}

	@Override
	public String glGetShaderInfoLog(int p0) {
		return "";
	}

	@Override
	public void glGetShaderPrecisionFormat(int p0, int p1, IntBuffer p2, IntBuffer p3) {
	}

	@Override
	public void glGetTexParameterfv(int p0, int p1, FloatBuffer p2) {
	}

	@Override
	public void glGetTexParameteriv(int p0, int p1, IntBuffer p2) {
	}

	@Override
	public void glGetUniformfv(int p0, int p1, FloatBuffer p2) {
	}

	@Override
	public void glGetUniformiv(int p0, int p1, IntBuffer p2) {
	}

	@Override
	public int glGetUniformLocation(int p0, String p1) {
		return location(p1);
	}

	@Override
	public void glGetVertexAttribfv(int p0, int p1, FloatBuffer p2) {
	}

	@Override
	public void glGetVertexAttribiv(int p0, int p1, IntBuffer p2) {
	}

	@Override
	public void glGetVertexAttribPointerv(int p0, int p1, Buffer p2) {
	}

	@Override
	public boolean glIsBuffer(int p0) {
		// True for any nonzero id, even one never made or already deleted; a real GL answers false
		// for those.
		return p0 != 0;
	}

	@Override
	public boolean glIsEnabled(int p0) {
		// False even after glEnable, since no enable state is kept.
		return false;
	}

	@Override
	public boolean glIsFramebuffer(int p0) {
		return p0 != 0;
	}

	@Override
	public boolean glIsProgram(int p0) {
		return p0 != 0;
	}

	@Override
	public boolean glIsRenderbuffer(int p0) {
		return p0 != 0;
	}

	@Override
	public boolean glIsShader(int p0) {
		return p0 != 0;
	}

	@Override
	public boolean glIsTexture(int p0) {
		return p0 != 0;
	}

	@Override
	public void glLinkProgram(int p0) {
	}

	@Override
	public void glReleaseShaderCompiler() {
	}

	@Override
	public void glRenderbufferStorage(int p0, int p1, int p2, int p3) {
	}

	@Override
	public void glSampleCoverage(float p0, boolean p1) {
	}

	@Override
	public void glShaderBinary(int p0, IntBuffer p1, int p2, Buffer p3, int p4) {
	}

	@Override
	public void glShaderSource(int p0, String p1) {
	}

	@Override
	public void glStencilFuncSeparate(int p0, int p1, int p2, int p3) {
	}

	@Override
	public void glStencilMaskSeparate(int p0, int p1) {
	}

	@Override
	public void glStencilOpSeparate(int p0, int p1, int p2, int p3) {
	}

	@Override
	public void glTexParameterfv(int p0, int p1, FloatBuffer p2) {
	}

	@Override
	public void glTexParameteri(int p0, int p1, int p2) {
	}

	@Override
	public void glTexParameteriv(int p0, int p1, IntBuffer p2) {
	}

	@Override
	public void glUniform1f(int p0, float p1) {
	}

	@Override
	public void glUniform1fv(int p0, int p1, FloatBuffer p2) {
	}

	@Override
	public void glUniform1fv(int p0, int p1, float[] p2, int p3) {
	}

	@Override
	public void glUniform1i(int p0, int p1) {
	}

	@Override
	public void glUniform1iv(int p0, int p1, IntBuffer p2) {
	}

	@Override
	public void glUniform1iv(int p0, int p1, int[] p2, int p3) {
	}

	@Override
	public void glUniform2f(int p0, float p1, float p2) {
	}

	@Override
	public void glUniform2fv(int p0, int p1, FloatBuffer p2) {
	}

	@Override
	public void glUniform2fv(int p0, int p1, float[] p2, int p3) {
	}

	@Override
	public void glUniform2i(int p0, int p1, int p2) {
	}

	@Override
	public void glUniform2iv(int p0, int p1, IntBuffer p2) {
	}

	@Override
	public void glUniform2iv(int p0, int p1, int[] p2, int p3) {
	}

	@Override
	public void glUniform3f(int p0, float p1, float p2, float p3) {
	}

	@Override
	public void glUniform3fv(int p0, int p1, FloatBuffer p2) {
	}

	@Override
	public void glUniform3fv(int p0, int p1, float[] p2, int p3) {
	}

	@Override
	public void glUniform3i(int p0, int p1, int p2, int p3) {
	}

	@Override
	public void glUniform3iv(int p0, int p1, IntBuffer p2) {
	}

	@Override
	public void glUniform3iv(int p0, int p1, int[] p2, int p3) {
	}

	@Override
	public void glUniform4f(int p0, float p1, float p2, float p3, float p4) {
	}

	@Override
	public void glUniform4fv(int p0, int p1, FloatBuffer p2) {
	}

	@Override
	public void glUniform4fv(int p0, int p1, float[] p2, int p3) {
	}

	@Override
	public void glUniform4i(int p0, int p1, int p2, int p3, int p4) {
	}

	@Override
	public void glUniform4iv(int p0, int p1, IntBuffer p2) {
	}

	@Override
	public void glUniform4iv(int p0, int p1, int[] p2, int p3) {
	}

	@Override
	public void glUniformMatrix2fv(int p0, int p1, boolean p2, FloatBuffer p3) {
	}

	@Override
	public void glUniformMatrix2fv(int p0, int p1, boolean p2, float[] p3, int p4) {
	}

	@Override
	public void glUniformMatrix3fv(int p0, int p1, boolean p2, FloatBuffer p3) {
	}

	@Override
	public void glUniformMatrix3fv(int p0, int p1, boolean p2, float[] p3, int p4) {
	}

	@Override
	public void glUniformMatrix4fv(int p0, int p1, boolean p2, FloatBuffer p3) {
	}

	@Override
	public void glUniformMatrix4fv(int p0, int p1, boolean p2, float[] p3, int p4) {
	}

	@Override
	public void glUseProgram(int p0) {
	}

	@Override
	public void glValidateProgram(int p0) {
	}

	@Override
	public void glVertexAttrib1f(int p0, float p1) {
	}

	@Override
	public void glVertexAttrib1fv(int p0, FloatBuffer p1) {
	}

	@Override
	public void glVertexAttrib2f(int p0, float p1, float p2) {
	}

	@Override
	public void glVertexAttrib2fv(int p0, FloatBuffer p1) {
	}

	@Override
	public void glVertexAttrib3f(int p0, float p1, float p2, float p3) {
	}

	@Override
	public void glVertexAttrib3fv(int p0, FloatBuffer p1) {
	}

	@Override
	public void glVertexAttrib4f(int p0, float p1, float p2, float p3, float p4) {
	}

	@Override
	public void glVertexAttrib4fv(int p0, FloatBuffer p1) {
	}

	@Override
	public void glVertexAttribPointer(int p0, int p1, int p2, boolean p3, int p4, Buffer p5) {
	}

	@Override
	public void glVertexAttribPointer(int p0, int p1, int p2, boolean p3, int p4, int p5) {
	}

	@Override
	public void glAlphaFunc(int p0, float p1) {
	}

	@Override
	public void glAlphaFuncx(int p0, int p1) {
	}

	@Override
	public void glClearColorx(int p0, int p1, int p2, int p3) {
	}

	@Override
	public void glClearDepthx(int p0) {
	}

	@Override
	public void glClientActiveTexture(int p0) {
	}

	@Override
	public void glColor4f(float p0, float p1, float p2, float p3) {
	}

	@Override
	public void glColor4x(int p0, int p1, int p2, int p3) {
	}

	@Override
	public void glColorPointer(int p0, int p1, int p2, Buffer p3) {
	}

	@Override
	public void glDeleteTextures(int p0, int[] p1, int p2) {
	}

	@Override
	public void glDepthRangex(int p0, int p1) {
	}

	@Override
	public void glDisableClientState(int p0) {
	}

	@Override
	public void glEnableClientState(int p0) {
	}

	@Override
	public void glFogf(int p0, float p1) {
	}

	@Override
	public void glFogfv(int p0, float[] p1, int p2) {
	}

	@Override
	public void glFogfv(int p0, FloatBuffer p1) {
	}

	@Override
	public void glFogx(int p0, int p1) {
	}

	@Override
	public void glFogxv(int p0, int[] p1, int p2) {
	}

	@Override
	public void glFogxv(int p0, IntBuffer p1) {
	}

	@Override
	public void glFrustumf(float p0, float p1, float p2, float p3, float p4, float p5) {
	}

	@Override
	public void glFrustumx(int p0, int p1, int p2, int p3, int p4, int p5) {
	}

	/**
	 * Unlike the IntBuffer overload and a real GL, this GL10 variant writes no ids into the array.
	 */
	@Override
	public void glGenTextures(int p0, int[] p1, int p2) {
	}

	/**
	 * Writes nothing into the array, unlike the IntBuffer overload, which answers
	 * GL_MAX_TEXTURE_SIZE.
	 */
	@Override
	public void glGetIntegerv(int p0, int[] p1, int p2) {
	}

	@Override
	public void glLightModelf(int p0, float p1) {
	}

	@Override
	public void glLightModelfv(int p0, float[] p1, int p2) {
	}

	@Override
	public void glLightModelfv(int p0, FloatBuffer p1) {
	}

	@Override
	public void glLightModelx(int p0, int p1) {
	}

	@Override
	public void glLightModelxv(int p0, int[] p1, int p2) {
	}

	@Override
	public void glLightModelxv(int p0, IntBuffer p1) {
	}

	@Override
	public void glLightf(int p0, int p1, float p2) {
	}

	@Override
	public void glLightfv(int p0, int p1, float[] p2, int p3) {
	}

	@Override
	public void glLightfv(int p0, int p1, FloatBuffer p2) {
	}

	@Override
	public void glLightx(int p0, int p1, int p2) {
	}

	@Override
	public void glLightxv(int p0, int p1, int[] p2, int p3) {
	}

	@Override
	public void glLightxv(int p0, int p1, IntBuffer p2) {
	}

	@Override
	public void glLineWidthx(int p0) {
	}

	@Override
	public void glLoadIdentity() {
	}

	@Override
	public void glLoadMatrixf(float[] p0, int p1) {
	}

	@Override
	public void glLoadMatrixf(FloatBuffer p0) {
	}

	@Override
	public void glLoadMatrixx(int[] p0, int p1) {
	}

	@Override
	public void glLoadMatrixx(IntBuffer p0) {
	}

	@Override
	public void glLogicOp(int p0) {
	}

	@Override
	public void glMaterialf(int p0, int p1, float p2) {
	}

	@Override
	public void glMaterialfv(int p0, int p1, float[] p2, int p3) {
	}

	@Override
	public void glMaterialfv(int p0, int p1, FloatBuffer p2) {
	}

	@Override
	public void glMaterialx(int p0, int p1, int p2) {
	}

	@Override
	public void glMaterialxv(int p0, int p1, int[] p2, int p3) {
	}

	@Override
	public void glMaterialxv(int p0, int p1, IntBuffer p2) {
	}

	@Override
	public void glMatrixMode(int p0) {
	}

	@Override
	public void glMultMatrixf(float[] p0, int p1) {
	}

	@Override
	public void glMultMatrixf(FloatBuffer p0) {
	}

	@Override
	public void glMultMatrixx(int[] p0, int p1) {
	}

	@Override
	public void glMultMatrixx(IntBuffer p0) {
	}

	@Override
	public void glMultiTexCoord4f(int p0, float p1, float p2, float p3, float p4) {
	}

	@Override
	public void glMultiTexCoord4x(int p0, int p1, int p2, int p3, int p4) {
	}

	@Override
	public void glNormal3f(float p0, float p1, float p2) {
	}

	@Override
	public void glNormal3x(int p0, int p1, int p2) {
	}

	@Override
	public void glNormalPointer(int p0, int p1, Buffer p2) {
	}

	@Override
	public void glOrthof(float p0, float p1, float p2, float p3, float p4, float p5) {
	}

	@Override
	public void glOrthox(int p0, int p1, int p2, int p3, int p4, int p5) {
	}

	@Override
	public void glPointSize(float p0) {
	}

	@Override
	public void glPointSizex(int p0) {
	}

	@Override
	public void glPolygonOffsetx(int p0, int p1) {
	}

	@Override
	public void glPopMatrix() {
	}

	@Override
	public void glPushMatrix() {
	}

	@Override
	public void glRotatef(float p0, float p1, float p2, float p3) {
	}

	@Override
	public void glRotatex(int p0, int p1, int p2, int p3) {
	}

	@Override
	public void glSampleCoveragex(int p0, boolean p1) {
	}

	@Override
	public void glScalef(float p0, float p1, float p2) {
	}

	@Override
	public void glScalex(int p0, int p1, int p2) {
	}

	@Override
	public void glShadeModel(int p0) {
	}

	@Override
	public void glTexCoordPointer(int p0, int p1, int p2, Buffer p3) {
	}

	@Override
	public void glTexEnvf(int p0, int p1, float p2) {
	}

	@Override
	public void glTexEnvfv(int p0, int p1, float[] p2, int p3) {
	}

	@Override
	public void glTexEnvfv(int p0, int p1, FloatBuffer p2) {
	}

	@Override
	public void glTexEnvx(int p0, int p1, int p2) {
	}

	@Override
	public void glTexEnvxv(int p0, int p1, int[] p2, int p3) {
	}

	@Override
	public void glTexEnvxv(int p0, int p1, IntBuffer p2) {
	}

	@Override
	public void glTexParameterx(int p0, int p1, int p2) {
	}

	@Override
	public void glTranslatef(float p0, float p1, float p2) {
	}

	@Override
	public void glTranslatex(int p0, int p1, int p2) {
	}

	@Override
	public void glVertexPointer(int p0, int p1, int p2, Buffer p3) {
	}
}
