// Stand-in settings of the stand-in installation's documentation: the sample service's port.
const SERVICE_PORT = 18080;
