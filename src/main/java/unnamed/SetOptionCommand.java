/*
 * Sets a configuration option for the caller: the first argument names the option and the rest,
 * dequoted, is its value, stored through the config registry against the caller's project tags, or
 * with a null context when that project cannot be found. Obsolete or unknown options and setter
 * errors get a 408 response, and a missing option name gets a syntax error.
 */
package unnamed;

import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.config.ConfigException;
import com.brinono.cgate.project.Project;
import com.brinono.cgate.project.ProjectException;
import com.brinono.cgate.sys.AccessContext;

import java.util.StringTokenizer;

public final class SetOptionCommand extends Command {

	public SetOptionCommand() {
		super();
		accessControl = new AccessLevel(4);
	}

	@Override
	protected final boolean runCommand(final AccessContext ctx,
			final StringTokenizer argsIn, final Response response) {

		String sc, option, value;

		if (argsIn.hasMoreTokens()) {
			sc = argsIn.nextToken();
			value = remainingArgsAsDequotedString(argsIn);
			final String projectName = ctx.getProjectName();
			Project project;
			try {
				project = ProjectManager.getProject(projectName);
			} catch (ProjectException pe) {
				// A failed project lookup does not stop the command; the value is then set with a
				// null context.
				project = null;
			}
			ConfigContext proj = null;
			if (project != null) {
				proj = project.tags;
			}
			option = sc;

			try {
				// An unknown option name throws ConfigException and is reported as not found
				// before any value is written.
				if (ConfigRegistry.instance.getItem(option).isObsolete()) {
					response.setResponse(
							408,
							"Can't set an obsolete option.");
					return (false);
				}
			} catch (ConfigException ce) {
				response.setResponse(408,
						"config parameter not found");
				return (false);
			}

			try {
				ConfigRegistry.instance.setValue(option, value, proj);
				ok(response);
			} catch (ConfigException ce) {
				response.setResponse(408, ce.getMessage());
			}
			// The outcome is carried by the response, so false is returned on both success and
			// failure.
			return false;

		}

		syntaxError(response);
		return false;
	}

}// class SetOptionCommand
