package viscount;

import org.junit.jupiter.api.BeforeEach;

/** Tests that start from no stored settings, with the camera double on COM3. */
abstract class OnCamera {

    SerialDouble.Ports ports = new SerialDouble.Ports();
    SerialDouble.Camera cam = new SerialDouble.Camera();

    @BeforeEach
    void plugInCamera() {
        Console.reset();
        ports.put("COM3", cam);
    }
}
